/*
 * Names the only player type, which preferences store by its name.
 */
package com.mivorio.dev455392.app982378;

public enum PlayerType {
    STREAM
}
