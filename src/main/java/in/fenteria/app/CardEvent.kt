/*
 * Names the player, team, innings and over that one card is about.
 */
package `in`.fenteria.app

data class CardEvent(
  val kind: CardKind,
  val batsman: Batsman? = null,
  val bowler: Bowler? = null,
  val team: String = "",
  val innings: Int = 1,
  val overIndex: Int = 0
) {
  val playerName: String get() = batsman?.name ?: bowler?.name ?: ""
  val playerId: Long get() = batsman?.playerId ?: bowler?.playerId ?: 0L
}
