/*
 * Immutable record of one fall of wicket: number, score, over, batsman.
 */
package `in`.fenteria.app

data class FowEntry(val wicketNo: Int, val score: Int, val over: String, val batsman: String = "")
