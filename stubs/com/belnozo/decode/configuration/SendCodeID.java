// Stand-in for the handheld maker's scanner SDK (not served by any registry): see README.md.
package com.belnozo.decode.configuration;

/**
 * Which code identifier, if any, the reader puts before the text.
 */
public enum SendCodeID {
    NONE,
    AIM
}
