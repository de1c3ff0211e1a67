/*
 * Empty subclass of androidx FileProvider; all of its behavior is inherited unchanged.
 */
package com.welsanor.frsipacute.provider;

import androidx.core.content.FileProvider;

public final class FrsipAcuteFileProvider extends FileProvider {
}
