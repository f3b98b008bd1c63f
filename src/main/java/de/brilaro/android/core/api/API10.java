package de.brilaro.android.core.api;

/**
 * API level 10; adds nothing to API8.
 */
public class API10 extends API8
{
}
