/*
 * Declares load data that carries a single integer data type.
 */
package source

class LoadData(val dataType: Int)
