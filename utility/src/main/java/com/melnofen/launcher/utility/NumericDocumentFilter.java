package com.melnofen.launcher.utility;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * NumericDocumentFilter is a filter for JTextField to ensure only a valid, numeric value was entered.
 * 
 */
public class NumericDocumentFilter extends DocumentFilter {
   private int maxAllowed;

   /**
    * NumericDocumentFilter constructor
    */
   public NumericDocumentFilter(int maxAllowedToEnter) {
      maxAllowed = maxAllowedToEnter;
   }

   /**
    * The whole resulting text is built first and range-checked before the edit is allowed through.
    * Rejected input is simply dropped, with no error shown.
    */
   @Override
   public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
         throws BadLocationException {
      if (text == null) {
         return;
      }

      if (text.length() == 0) {
         return;
      }

      if (!checkDigits(text, offset)) {
         return;
      }

      Document document = fb.getDocument();

      // Builds the text the document would hold after the insert. For example, inserting "5" at
      // offset 2 into "80" gives "805".
      StringBuilder sb = new StringBuilder(document.getLength()+text.length());

      if (offset > 0) {
         sb.append(document.getText(0, offset));
      }

      sb.append(text);

      if (offset < document.getLength()) {
         sb.append(document.getText(offset, document.getLength()-offset));
      }

      if (!checkRange(sb.toString())) {
         return;
      }

      fb.insertString(offset, text, attr);
   }

   @Override
   public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {

      Document document = fb.getDocument();

      // Builds the text left after removal. Deleting one character at offset 0 of "8080" leaves
      // "080", which parses to 80 and is allowed.
      StringBuilder sb = new StringBuilder(document.getLength());

      if (offset > 0) {
         sb.append(document.getText(0, offset));
      }

      if (offset+length < document.getLength()) {
         sb.append(document.getText(offset+length, document.getLength()-offset-length));
      }

      if (!checkRange(sb.toString())) {
         return;
      }

      fb.remove(offset, length);
   }

   @Override
   public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
         throws BadLocationException {
      // A null replacement is treated as plain deletion of the range.
      if (text == null) {
         text = "";
      }

      if (!checkDigits(text, offset)) {
         return;
      }

      Document document = fb.getDocument();

      StringBuilder sb = new StringBuilder(document.getLength()+text.length());

      if (offset > 0) {
         sb.append(document.getText(0, offset));
      }

      sb.append(text);

      if (offset+length < document.getLength()) {
         sb.append(document.getText(offset+length, document.getLength()-offset-length));
      }

      if (!checkRange(sb.toString())) {
         return;
      }

      fb.replace(offset, length, text, attrs);
   }

   /**
    * Check that every character of the text is a digit.
    * @param text the text that we want to check
    * @return true if the text contains only digits
    */
   private boolean checkDigits(String text, @SuppressWarnings("unused")
   int offset) {

      for (int charCount = 0; charCount < text.length(); ++charCount) {
         char c = text.charAt(charCount);
         if (!Character.isDigit(c)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Check the range of our overall, numeric value as a string.
    * @param newText the value that we want to check
    * @return true if the value is allowed
    */
   private boolean checkRange(String newText) {

      // An empty field always passes, so the user can clear it completely.
      if (newText.isEmpty()) {
         return true;
      }

      // Text too long for an int makes parseInt throw, and that case is rejected. The sign test
      // never trips for text made only of digits.
      try {
         int number = Integer.parseInt(newText);

         if (number < 0 || number > maxAllowed) {
            return false;
         }
      }
      catch (Throwable ignoreExc) {
         return false;
      }

      return true;
   }
}
