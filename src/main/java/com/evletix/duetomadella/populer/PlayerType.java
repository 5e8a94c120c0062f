/*
 * Lists the ways tracks can be played, of which streaming is the only one.
 */
package com.evletix.duetomadella.populer;

/**
 * How tracks are played; the PLAYER_TYPE extra carries the ordinal.
 */
enum PlayerType {
    STREAM
}
