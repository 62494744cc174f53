package com.welrovex.chaos.plugin.hook.base;

/**
 * One replacement installed by HookFactory: registerHookMethods fills it, hook puts it in place,
 * isHookFailed tells whether it has been lost since.
 */
public interface Hook {
    void hook();

    boolean isHookFailed();

    void registerHookMethods();
}
