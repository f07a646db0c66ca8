/*
 * A single-value enum naming how a remote track is played.
 */
package com.fensanex.saad_lamjarred;

/**
 * How a remote track is played: streamed from its server.
 */
public enum PlayerMode {
  STREAM
}
