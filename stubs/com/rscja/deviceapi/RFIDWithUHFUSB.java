/*
 * Stand-in for the reader SDK: the reader on USB, opened by init, with a trigger key and a
 * barcode scanner.
 */
package com.rscja.deviceapi;

public class RFIDWithUHFUSB extends RFIDWithUHFBase {
}
