/*
 * Kinds of player; STREAM is the only value.
 */
package com.teldeto.bossjassmanak;

/** Kind of player. */
public enum PlayerType {
	STREAM
}
