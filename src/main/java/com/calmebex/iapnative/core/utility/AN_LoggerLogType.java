/*
 * Names the three severities a logged message can carry.
 */
package com.calmebex.iapnative.core.utility;

/**
 * The level of a message printed through AN_Logger.
 */
public enum AN_LoggerLogType {
    Info,
    Warning,
    Error
}
