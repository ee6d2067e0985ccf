/*
 * Subclasses FileProvider without changes, adding no behaviour of its own.
 */
package com.velvonix.mobilesales2;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
