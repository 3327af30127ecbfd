/*
 * A single constant, so every PlayerType value is STREAM.
 */
package com.mivorio.dev653890.app652487;

/** How AudioService plays: only streaming through MediaPlayer exists. */
public enum PlayerType {
    STREAM
}
