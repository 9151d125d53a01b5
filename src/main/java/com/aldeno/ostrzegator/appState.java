package com.aldeno.ostrzegator;

/**
 * Lifecycle events the older screens report to OstrzegatorApplication.stateChange.
 */
enum appState { starting, resumed, paused }
