/*
 * Holds one named setting whose value is either an int or a string; isString records which
 * constructor built it, and so which value field applies.
 */
package com.aldeno.ostrzegator;

class SettingOption
{
    final String name;
    final boolean isString;
    int valueInt;
    String valueString;

    SettingOption(String name, int valueInt)
    {
        this.name = name;
        this.isString = false;
        this.valueInt = valueInt;
        this.valueString = null;
    }

    SettingOption(String name, String valueString)
    {
        this.name = name;
        this.isString = true;
        this.valueInt = 0;
        this.valueString = valueString;
    }
}
