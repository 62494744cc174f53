package com.welrovex.chaos.assist.compat;

/**
 * The same fixer under the name ChaosCore imports.
 */
public class ActivityCompatFixer extends com.welrovex.chaos.helper.compat.ActivityCompatFixer {
}
