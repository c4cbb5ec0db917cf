/*
 * Shared static state; a reader that sees 0 has no recorded limit yet.
 */
package com.Bravenix.Poppy.Mercury.Offline;

/**
 * The largest bitmap a hardware canvas can draw, as MaxTextureSizeLinearLayout recorded it; 0 until then.
 */
final class TextureLimits
{
	static int maxWidth;
	static int maxHeight;
}
