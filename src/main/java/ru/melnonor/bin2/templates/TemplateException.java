/*
 * Checked error for bad templates, unknown command indices and over-long strings.
 */
package ru.melnonor.bin2.templates;

public class TemplateException extends Exception {
    
    public TemplateException(String message) {
        super(message);
    }
}
