/*
 * Stand-in for the de.obvara.pdf library's COS object, the base type of the objects in a PDF file, which
 * no registry serves.
 */
package de.obvara.pdf.cos;

public abstract class COSObject {
}
