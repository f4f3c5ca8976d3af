/*
 * Declares a FileProvider subclass that adds no behavior of its own.
 */
package com.dalvinex.ver_id;

import android.support.v4.content.FileProvider;

public class VerIDFileProvider extends FileProvider {
}
