package com.aldeno.ostrzegator;

class ConstsDbg
{
    /**
     * A bit mask: 0 turns every option off. For example, NET | GEO = 1 + 512 = 513 enables those
     * two.
     */
    private static final int DEBUG_OPTIONS = 0; // OR-ed DEBUG_OPTION constants


    // =========================================================================================
    // Debugging options
    // =========================================================================================

    public static final int DEBUG_OPTION_NET        = 1;    // various download routines
    /**
     * Each option is a distinct power of two so options combine without overlap. The next free bit
     * is 4096.
     */
    public static final int DEBUG_OPTION_NET_DET    = 2;    // various download routines: detailed
    public static final int DEBUG_OPTION_PARSER     = 4;    // various processing: parsers and so on
    public static final int DEBUG_OPTION_PARSER_DET = 8;    // various processing: parsers and so on: detailed
    public static final int DEBUG_OPTION_SCHEDULER  = 16;   // scheduler service
    public static final int DEBUG_OPTION_POWER      = 32;   // on/power/idle
    public static final int DEBUG_OPTION_REBOOT     = 64;   // reboot
    public static final int DEBUG_OPTION_LIST       = 128;  // lists
    public static final int DEBUG_OPTION_ALERT_DET  = 256;  // detailed alert operations
    public static final int DEBUG_OPTION_GEO        = 512;  // location
    public static final int DEBUG_OPTION_GCM        = 1024; // GCM
    public static final int DEBUG_OPTION_GEO_DET    = 2048; // detailed location

}
