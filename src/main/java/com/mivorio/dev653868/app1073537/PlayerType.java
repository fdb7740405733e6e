package com.mivorio.dev653868.app1073537;

/**
 * How a section plays its tracks; the sections read it from their preferences and start with
 * STREAM.
 */
public enum PlayerType
{
	STREAM
}
