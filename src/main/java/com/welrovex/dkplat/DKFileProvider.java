/*
 * Subclass of FileProvider with no added behaviour, giving the provider its own class.
 */
package com.welrovex.dkplat;

import android.support.v4.content.FileProvider;

public class DKFileProvider extends FileProvider {
}
