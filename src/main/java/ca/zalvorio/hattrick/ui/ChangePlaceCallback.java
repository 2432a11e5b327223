/*
 * Lets a host switch to a category or a numbered section.
 */
package ca.zalvorio.hattrick.ui;

public interface ChangePlaceCallback {
  void changeToCategory(long categoryId);
  void changedToSection(int section);
}
