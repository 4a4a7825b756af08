/*
 * Distinguishes batsman cards from bowler cards.
 */
package `in`.fenteria.app

enum class CardKind { BATSMAN, BOWLER }
