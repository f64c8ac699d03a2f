package org.cocos2dx.lib;

/**
 * Stand-in for the cocos2d-x engine's helper: keeps the last result handed to the game, where the game's side reads it.
 */
public class Cocos2dxHelper {
	public static Integer smsBuyResult;

	public static void setSmsBuyResult(int result) {
		smsBuyResult = result;
	}
}
