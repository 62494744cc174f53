package com.welrovex.chaos.plugin.stub;

import android.support.v4.content.FileProvider;

/**
 * 此 provider 基于 android.support 类库的 FileProvider
 */
public class InstallPluginProvider extends FileProvider {
}
