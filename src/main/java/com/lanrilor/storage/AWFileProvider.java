/*
 * Subclasses the androidx FileProvider without adding or overriding any behavior.
 */
package com.lanrilor.storage;

import androidx.core.content.FileProvider;

public class AWFileProvider extends FileProvider
{
}
