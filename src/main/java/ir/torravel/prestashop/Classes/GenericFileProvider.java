/*
 * Subclasses FileProvider without changes, inheriting all of its behaviour.
 */
package ir.torravel.prestashop.Classes;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
