/*
 * Empty final class with no fields or methods; it holds no state.
 */
package com.Bravenix.Poppy.Mercury.Offline;

public final class Placeholder
{
}
