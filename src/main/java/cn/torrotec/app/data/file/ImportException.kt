/*
 * Signals unusable import input and can be caught as IllegalArgumentException.
 */
package cn.torrotec.app.data.file

class ImportException(message: String) : IllegalArgumentException(message)
