/*
 * Holds fixed layout tables for rendered score graphics in four colour themes, each theme keyed by
 * one upper-case id string. Three lookups turn an id into a spec: a wide score strip, a compact
 * player card chosen by a batsman/bowler flag, or a larger team card that also carries batting and
 * bowling grids. Every spec is a set of rectangles, each with a text size, a weight of 600 or 700,
 * an alignment letter (L, C or R) and a colour integer, all in the spec's own coordinate units.
 * The tables are built once with the object, and no method here changes them.
 */
package `in`.fenteria.app

/**
 * All specs are vals assigned in the object's initializer, so every call hands out the same shared
 * instances. The when branches below refer to properties declared further down. That works because
 * an outside caller can only reach the lookups after the initializer has finished. A property
 * initializer that called one of the lookups would read a property before it had been assigned.
 */
object GuideSpecs {

/**
 * Maps a theme id to its team card spec by exact, case-sensitive string match. Any other id falls
 * to the else branch and yields null, so callers must handle a missing spec. That includes an
 * empty string or a lower-case spelling such as "navy_gold". All team specs share the first two
 * values 740 and 440. NAVY_GOLD and RED_BLACK use eleven batting rows stepping about 19 units down
 * from top 154, at size 12. GREEN_GOLD and PURPLE_NEON use nine rows stepping about 25 units from
 * top 151, at size 13. All four have five bowling rows of four cells each.
 */
fun team(id:String): GSpec? = when(id){
"NAVY_GOLD"   -> NAVY_GOLD_TEAM
"RED_BLACK"   -> RED_BLACK_TEAM
"GREEN_GOLD"  -> GREEN_GOLD_TEAM
"PURPLE_NEON" -> PURPLE_NEON_TEAM
else -> null
}
/**
 * Picks a player card by theme id, then by the flag: true gives the bowler spec and false the
 * batsman spec. An unknown id returns null before the flag is looked at. For example,
 * card("GREEN_GOLD", true) returns GREEN_GOLD_BOWLER. All eight card specs have the same field set
 * (name, team, stat0 to stat3) with the same boxes. The theme and the flag therefore only change
 * which instance comes back, and bowlers get 234 instead of 233 as the second constructor value.
 */
fun card(id:String,bowler:Boolean): GSpec? = when(id){
"NAVY_GOLD"   -> if(bowler) NAVY_GOLD_BOWLER   else NAVY_GOLD_BATSMAN
"RED_BLACK"   -> if(bowler) RED_BLACK_BOWLER   else RED_BLACK_BATSMAN
"GREEN_GOLD"  -> if(bowler) GREEN_GOLD_BOWLER  else GREEN_GOLD_BATSMAN
"PURPLE_NEON" -> if(bowler) PURPLE_NEON_BOWLER else PURPLE_NEON_BATSMAN
else -> null
}
/**
 * Returns the score strip for a theme id, or null for any id outside the four listed. Unlike the
 * cards, the strips have different key sets. GREEN_GOLD has no "overs", "bowler" or "figures"
 * entry and PURPLE_NEON has no "total", so a Map get on those keys yields null and drawing by key
 * must allow for absence. balls also varies in length: six slots on three themes and five on
 * PURPLE_NEON. Reading index 5 of the PURPLE_NEON list therefore throws IndexOutOfBoundsException.
 */
fun strip(id:String): GSpec? = when(id){
"NAVY_GOLD"   -> NAVY_GOLD_STRIP
"RED_BLACK"   -> RED_BLACK_STRIP
"GREEN_GOLD"  -> GREEN_GOLD_STRIP
"PURPLE_NEON" -> PURPLE_NEON_STRIP
else -> null
}

// GField(left, top, right, bottom, size, weight, align, color)

// ---------------- STRIP (score bar) ----------------

val NAVY_GOLD_STRIP = GSpec(1086f,362f, fields = mapOf(
 "team"  to GField(65f,151f,155f,205f,27f,700,'C',-1),
 "score" to GField(183f,154f,251f,205f,32f,700,'C',-1),
 "overs" to GField(274f,155f,313f,205f,15f,600,'C',-1),
 "bat1"  to GField(355f,140f,486f,165f,15f,600,'L',-1),
 "runs1" to GField(490f,140f,557f,165f,18f,700,'R',-1),
 "bat2"  to GField(355f,179f,486f,203f,15f,600,'L',-1),
 "runs2" to GField(490f,179f,557f,203f,18f,700,'R',-1),
 "bowler" to GField(582f,140f,664f,165f,15f,600,'L',-1),
 "figures" to GField(668f,140f,782f,165f,17f,700,'R',-1),
 "crr"   to GField(875f,142f,960f,165f,19f,700,'C',-1),
 "need"  to GField(875f,180f,960f,202f,14f,600,'C',-1),
 "extras" to GField(407f,220f,513f,237f,14f,700,'C',-1),
 "total" to GField(637f,220f,779f,237f,14f,700,'C',-1)),
balls = listOf(
 GField(654f,181f,672f,199f,13f,700,'C',-1),GField(677f,181f,695f,199f,13f,700,'C',-1),
 GField(700f,181f,718f,199f,13f,700,'C',-1),GField(723f,181f,741f,199f,13f,700,'C',-1),
 GField(746f,181f,764f,199f,13f,700,'C',-1),GField(769f,181f,787f,199f,13f,700,'C',-1)),
contentBottomRef = 245f)

/**
 * Uses the same thirteen keys and six recent-ball slots as NAVY_GOLD_STRIP, but with its own
 * positions. Here "bowler" and "figures" are stacked (tops 132 and 160) and both centred, instead
 * of sitting side by side with L and R alignment. Each ball slot is 20 units square and steps 27
 * units right, so slot k starts at 648 + 27k: slot 5 spans 783 to 803. NAVY_GOLD instead uses
 * 18-unit slots stepping 23 from 654. Every box ends left of 1086 and above 362, the first two
 * constructor values. contentBottomRef is 231 here, against 245 on NAVY_GOLD.
 */
val RED_BLACK_STRIP = GSpec(1086f,362f, fields = mapOf(
 "team"  to GField(25f,127f,82f,191f,27f,700,'C',-1),
 "score" to GField(116f,137f,216f,188f,32f,700,'C',-1),
 "overs" to GField(241f,138f,275f,187f,15f,600,'C',-1),
 "bat1"  to GField(303f,132f,434f,156f,15f,600,'L',-1),
 "runs1" to GField(438f,132f,505f,156f,18f,700,'R',-1),
 "bat2"  to GField(294f,164f,434f,188f,15f,600,'L',-1),
 "runs2" to GField(438f,164f,505f,188f,18f,700,'R',-1),
 "bowler" to GField(518f,132f,626f,157f,17f,600,'C',-1),
 "figures" to GField(518f,160f,626f,188f,17f,700,'C',-1),
 "crr"   to GField(884f,132f,962f,154f,19f,700,'C',-1),
 "need"  to GField(884f,164f,957f,187f,14f,600,'C',-1),
 "extras" to GField(446f,201f,529f,219f,14f,700,'C',-1),
 "total" to GField(658f,201f,745f,219f,14f,700,'C',-1)),
balls = listOf(
 GField(648f,164f,668f,184f,13f,700,'C',-1),GField(675f,164f,695f,184f,13f,700,'C',-1),
 GField(702f,164f,722f,184f,13f,700,'C',-1),GField(729f,164f,749f,184f,13f,700,'C',-1),
 GField(756f,164f,776f,184f,13f,700,'C',-1),GField(783f,164f,803f,184f,13f,700,'C',-1)),
contentBottomRef = 231f)

// No overs, bowler or figures fields on this strip.
val GREEN_GOLD_STRIP = GSpec(1086f,362f, fields = mapOf(
 "team"  to GField(115f,142f,218f,194f,27f,700,'C',-1),
 "score" to GField(259f,142f,305f,195f,32f,700,'C',-1),
 "bat1"  to GField(325f,139f,487f,162f,15f,600,'L',-1),
 "runs1" to GField(491f,139f,558f,162f,18f,700,'R',-1),
 "bat2"  to GField(325f,174f,487f,197f,15f,600,'L',-1),
 "runs2" to GField(491f,174f,558f,197f,18f,700,'R',-1),
 "crr"   to GField(862f,138f,950f,160f,19f,700,'C',-1),
 "need"  to GField(862f,174f,950f,196f,14f,600,'C',-1),
 "extras" to GField(538f,214f,690f,230f,14f,700,'C',-1),
 "total" to GField(201f,214f,393f,230f,14f,700,'C',-1)),
balls = listOf(
 GField(586f,168f,608f,190f,13f,700,'C',-1),GField(618f,168f,640f,190f,13f,700,'C',-1),
 GField(649f,168f,671f,190f,13f,700,'C',-1),GField(681f,168f,703f,190f,13f,700,'C',-1),
 GField(712f,168f,734f,190f,13f,700,'C',-1),GField(744f,168f,766f,190f,13f,700,'C',-1)),
contentBottomRef = 240f)

// No total field and only five recent-ball slots on this strip.
val PURPLE_NEON_STRIP = GSpec(1086f,362f, fields = mapOf(
 "team"  to GField(42f,149f,156f,198f,27f,700,'C',-1),
 "score" to GField(205f,151f,278f,188f,32f,700,'C',-1),
 "overs" to GField(198f,191f,270f,219f,15f,600,'C',-1),
 "bat1"  to GField(322f,150f,505f,179f,15f,600,'L',-1),
 "runs1" to GField(509f,150f,576f,179f,18f,700,'R',-1),
 "bat2"  to GField(322f,187f,505f,216f,15f,600,'L',-1),
 "runs2" to GField(509f,187f,576f,216f,18f,700,'R',-1),
 "bowler" to GField(608f,150f,690f,179f,15f,600,'L',-1),
 "figures" to GField(694f,150f,815f,179f,17f,700,'R',-1),
 "crr"   to GField(888f,150f,926f,178f,19f,700,'C',-1),
 "need"  to GField(893f,188f,926f,216f,14f,600,'C',-1),
 "extras" to GField(507f,231f,664f,250f,14f,700,'C',-1)),
balls = listOf(
 GField(690f,193f,710f,213f,13f,700,'C',-1),GField(718f,193f,738f,213f,13f,700,'C',-1),
 GField(745f,193f,765f,213f,13f,700,'C',-1),GField(772f,193f,792f,213f,13f,700,'C',-1),
 GField(800f,193f,820f,213f,13f,700,'C',-1)),
contentBottomRef = 269f)

// ---------------- BATSMAN / BOWLER (player card) ----------------
// Player name, team name under it, four stat columns.
val NAVY_GOLD_BATSMAN = GSpec(372f,233f, fields = mapOf(
 "name"  to GField(132f,50f,352f,83f,25f,700,'C',-1),
 "team"  to GField(132f,85f,350f,113f,19f,600,'C',-10662),
 "stat0" to GField(20f,154f,93f,185f,26f,700,'C',-1),
 "stat1" to GField(108f,154f,179f,185f,26f,700,'C',-1),
 "stat2" to GField(194f,154f,265f,185f,26f,700,'C',-1),
 "stat3" to GField(280f,154f,352f,185f,26f,700,'C',-1)))

/**
 * Bowler card for NAVY_GOLD, with fields identical to NAVY_GOLD_BATSMAN; only the second
 * constructor value differs (234 against 233). The four stat boxes each span 71 to 73 units with a
 * 15-unit gap between them. stat0 runs from 20 to 93, stat1 starts at 108, stat2 at 194, and stat3
 * at 280, ending at 352. That leaves a 20-unit margin on both sides of the 372 first value. The
 * "team" field uses colour -10662, while every other card field uses -1.
 */
val NAVY_GOLD_BOWLER  = GSpec(372f,234f, fields = mapOf(
 "name" to GField(132f,50f,352f,83f,25f,700,'C',-1),
 "team" to GField(132f,85f,350f,113f,19f,600,'C',-10662),
 "stat0" to GField(20f,154f,93f,185f,26f,700,'C',-1),"stat1" to GField(108f,154f,179f,185f,26f,700,'C',-1),
 "stat2" to GField(194f,154f,265f,185f,26f,700,'C',-1),"stat3" to GField(280f,154f,352f,185f,26f,700,'C',-1)))

/**
 * RED_BLACK batsman card, equal field for field to NAVY_GOLD_BATSMAN. To keep the themes aligned,
 * a change to the card layout has to be repeated in all eight card specs. "name" sits from 50 to
 * 83 and "team" directly under it from 85 to 113, both starting at x 132. Above the stat row, the
 * band from 0 to 132 therefore holds no text field.
 */
val RED_BLACK_BATSMAN = GSpec(372f,233f, fields = mapOf(
 "name"  to GField(132f,50f,352f,83f,25f,700,'C',-1),
 "team"  to GField(132f,85f,350f,113f,19f,600,'C',-10662),
 "stat0" to GField(20f,154f,93f,185f,26f,700,'C',-1),
 "stat1" to GField(108f,154f,179f,185f,26f,700,'C',-1),
 "stat2" to GField(194f,154f,265f,185f,26f,700,'C',-1),
 "stat3" to GField(280f,154f,352f,185f,26f,700,'C',-1)))

/**
 * RED_BLACK bowler card, returned by card("RED_BLACK", true). The stat keys are positional only:
 * nothing in the spec ties a particular statistic to stat0 through stat3. Text sizes step from the
 * 25 name at weight 700 to the 19 team line at 600, then to 26 for the stats at 700.
 */
val RED_BLACK_BOWLER  = GSpec(372f,234f, fields = mapOf(
 "name" to GField(132f,50f,352f,83f,25f,700,'C',-1),
 "team" to GField(132f,85f,350f,113f,19f,600,'C',-10662),
 "stat0" to GField(20f,154f,93f,185f,26f,700,'C',-1),"stat1" to GField(108f,154f,179f,185f,26f,700,'C',-1),
 "stat2" to GField(194f,154f,265f,185f,26f,700,'C',-1),"stat3" to GField(280f,154f,352f,185f,26f,700,'C',-1)))

/**
 * GREEN_GOLD batsman card. GREEN_GOLD_STRIP leaves out several keys, but this card has the full
 * name, team and four-stat set, exactly like the other themes. Each stat box is 31 units tall (154
 * to 185) and holds text of size 26.
 */
val GREEN_GOLD_BATSMAN = GSpec(372f,233f, fields = mapOf(
 "name"  to GField(132f,50f,352f,83f,25f,700,'C',-1),
 "team"  to GField(132f,85f,350f,113f,19f,600,'C',-10662),
 "stat0" to GField(20f,154f,93f,185f,26f,700,'C',-1),
 "stat1" to GField(108f,154f,179f,185f,26f,700,'C',-1),
 "stat2" to GField(194f,154f,265f,185f,26f,700,'C',-1),
 "stat3" to GField(280f,154f,352f,185f,26f,700,'C',-1)))

/**
 * GREEN_GOLD bowler card, returned when card is called with "GREEN_GOLD" and true; false returns
 * GREEN_GOLD_BATSMAN instead. The name box is 220 wide (132 to 352) and 33 tall. The team box
 * below it is 218 wide and ends at 350, two units short of the name box.
 */
val GREEN_GOLD_BOWLER  = GSpec(372f,234f, fields = mapOf(
 "name" to GField(132f,50f,352f,83f,25f,700,'C',-1),
 "team" to GField(132f,85f,350f,113f,19f,600,'C',-10662),
 "stat0" to GField(20f,154f,93f,185f,26f,700,'C',-1),"stat1" to GField(108f,154f,179f,185f,26f,700,'C',-1),
 "stat2" to GField(194f,154f,265f,185f,26f,700,'C',-1),"stat3" to GField(280f,154f,352f,185f,26f,700,'C',-1)))

/**
 * PURPLE_NEON batsman card, holding the same values as the other batsman cards even though
 * PURPLE_NEON's strip and team specs use their own offsets. All six fields carry the 'C' alignment
 * letter. As an example of box midpoints, stat1 has its midpoint at (108 + 179) / 2 = 143.5 and
 * stat3 at (280 + 352) / 2 = 316.
 */
val PURPLE_NEON_BATSMAN = GSpec(372f,233f, fields = mapOf(
 "name"  to GField(132f,50f,352f,83f,25f,700,'C',-1),
 "team"  to GField(132f,85f,350f,113f,19f,600,'C',-10662),
 "stat0" to GField(20f,154f,93f,185f,26f,700,'C',-1),
 "stat1" to GField(108f,154f,179f,185f,26f,700,'C',-1),
 "stat2" to GField(194f,154f,265f,185f,26f,700,'C',-1),
 "stat3" to GField(280f,154f,352f,185f,26f,700,'C',-1)))

/**
 * PURPLE_NEON bowler card and the last of the eight; card("PURPLE_NEON", false) returns
 * PURPLE_NEON_BATSMAN instead. In the team specs reached through team(), each batting row has four
 * cells: two wide left-aligned cells at weight 600, then two narrow centred cells at weight 700.
 * Each bowling row has one wide left-aligned cell followed by three narrow centred cells. The team
 * "score" field carries colour -15724524, unlike the -1 on the other team fields.
 */
val PURPLE_NEON_BOWLER  = GSpec(372f,234f, fields = mapOf(
 "name" to GField(132f,50f,352f,83f,25f,700,'C',-1),
 "team" to GField(132f,85f,350f,113f,19f,600,'C',-10662),
 "stat0" to GField(20f,154f,93f,185f,26f,700,'C',-1),"stat1" to GField(108f,154f,179f,185f,26f,700,'C',-1),
 "stat2" to GField(194f,154f,265f,185f,26f,700,'C',-1),"stat3" to GField(280f,154f,352f,185f,26f,700,'C',-1)))

// ---------------- TEAM (team card) ----------------
// Summary fields plus batting grid (11 rows) and bowling grid (5 rows).
val NAVY_GOLD_TEAM = GSpec(740f,440f, fields = mapOf(
 "team" to GField(151f,58f,450f,108f,34f,700,'C',-1),
 "score" to GField(515f,42f,675f,87f,34f,700,'C',-15724524),
 "overs" to GField(508f,96f,667f,116f,16f,600,'C',-1),
 "extras" to GField(535f,291f,709f,314f,17f,700,'C',-1),
 "total" to GField(540f,326f,709f,354f,18f,700,'C',-1)),
batRows = listOf(
 listOf(GField(33f,154f,170f,169f,12f,600,'L',-1),GField(176f,154f,298f,169f,12f,600,'L',-1),GField(304f,154f,355f,169f,12f,700,'C',-1),GField(361f,154f,409f,169f,12f,700,'C',-1)),
 listOf(GField(33f,173f,170f,188f,12f,600,'L',-1),GField(176f,173f,298f,188f,12f,600,'L',-1),GField(304f,173f,355f,188f,12f,700,'C',-1),GField(361f,173f,409f,188f,12f,700,'C',-1)),
 listOf(GField(33f,192f,170f,206f,12f,600,'L',-1),GField(176f,192f,298f,206f,12f,600,'L',-1),GField(304f,192f,355f,206f,12f,700,'C',-1),GField(361f,192f,409f,206f,12f,700,'C',-1)),
 listOf(GField(33f,210f,170f,226f,12f,600,'L',-1),GField(176f,210f,298f,226f,12f,600,'L',-1),GField(304f,210f,355f,226f,12f,700,'C',-1),GField(361f,210f,409f,226f,12f,700,'C',-1)),
 listOf(GField(33f,230f,170f,245f,12f,600,'L',-1),GField(176f,230f,298f,245f,12f,600,'L',-1),GField(304f,230f,355f,245f,12f,700,'C',-1),GField(361f,230f,409f,245f,12f,700,'C',-1)),
 listOf(GField(33f,249f,170f,264f,12f,600,'L',-1),GField(176f,249f,298f,264f,12f,600,'L',-1),GField(304f,249f,355f,264f,12f,700,'C',-1),GField(361f,249f,409f,264f,12f,700,'C',-1)),
 listOf(GField(33f,268f,170f,283f,12f,600,'L',-1),GField(176f,268f,298f,283f,12f,600,'L',-1),GField(304f,268f,355f,283f,12f,700,'C',-1),GField(361f,268f,409f,283f,12f,700,'C',-1)),
 listOf(GField(33f,287f,170f,301f,12f,600,'L',-1),GField(176f,287f,298f,301f,12f,600,'L',-1),GField(304f,287f,355f,301f,12f,700,'C',-1),GField(361f,287f,409f,301f,12f,700,'C',-1)),
 listOf(GField(33f,305f,170f,319f,12f,600,'L',-1),GField(176f,305f,298f,319f,12f,600,'L',-1),GField(304f,305f,355f,319f,12f,700,'C',-1),GField(361f,305f,409f,319f,12f,700,'C',-1)),
 listOf(GField(33f,323f,170f,337f,12f,600,'L',-1),GField(176f,323f,298f,337f,12f,600,'L',-1),GField(304f,323f,355f,337f,12f,700,'C',-1),GField(361f,323f,409f,337f,12f,700,'C',-1)),
 listOf(GField(33f,341f,170f,356f,12f,600,'L',-1),GField(176f,341f,298f,356f,12f,600,'L',-1),GField(304f,341f,355f,356f,12f,700,'C',-1),GField(361f,341f,409f,356f,12f,700,'C',-1))),
bowlRows = listOf(
 listOf(GField(438f,154f,571f,175f,15f,600,'L',-1),GField(577f,154f,619f,175f,15f,700,'C',-1),GField(625f,154f,667f,175f,15f,700,'C',-1),GField(673f,154f,711f,175f,15f,700,'C',-1)),
 listOf(GField(438f,179f,571f,199f,15f,600,'L',-1),GField(577f,179f,619f,199f,15f,700,'C',-1),GField(625f,179f,667f,199f,15f,700,'C',-1),GField(673f,179f,711f,199f,15f,700,'C',-1)),
 listOf(GField(438f,203f,571f,223f,15f,600,'L',-1),GField(577f,203f,619f,223f,15f,700,'C',-1),GField(625f,203f,667f,223f,15f,700,'C',-1),GField(673f,203f,711f,223f,15f,700,'C',-1)),
 listOf(GField(438f,227f,571f,247f,15f,600,'L',-1),GField(577f,227f,619f,247f,15f,700,'C',-1),GField(625f,227f,667f,247f,15f,700,'C',-1),GField(673f,227f,711f,247f,15f,700,'C',-1)),
 listOf(GField(438f,251f,571f,273f,15f,600,'L',-1),GField(577f,251f,619f,273f,15f,700,'C',-1),GField(625f,251f,667f,273f,15f,700,'C',-1),GField(673f,251f,711f,273f,15f,700,'C',-1))))

// RED & BLACK team — same structure/offsets as NAVY_GOLD.
val RED_BLACK_TEAM = GSpec(740f,440f, fields = mapOf(
 "team" to GField(151f,58f,450f,108f,34f,700,'C',-1),
 "score" to GField(515f,42f,675f,87f,34f,700,'C',-15724524),
 "overs" to GField(508f,96f,667f,116f,16f,600,'C',-1),
 "extras" to GField(535f,291f,709f,314f,17f,700,'C',-1),
 "total" to GField(540f,326f,709f,354f,18f,700,'C',-1)),
batRows = listOf(
 listOf(GField(33f,154f,170f,169f,12f,600,'L',-1),GField(176f,154f,298f,169f,12f,600,'L',-1),GField(304f,154f,355f,169f,12f,700,'C',-1),GField(361f,154f,409f,169f,12f,700,'C',-1)),
 listOf(GField(33f,173f,170f,188f,12f,600,'L',-1),GField(176f,173f,298f,188f,12f,600,'L',-1),GField(304f,173f,355f,188f,12f,700,'C',-1),GField(361f,173f,409f,188f,12f,700,'C',-1)),
 listOf(GField(33f,192f,170f,206f,12f,600,'L',-1),GField(176f,192f,298f,206f,12f,600,'L',-1),GField(304f,192f,355f,206f,12f,700,'C',-1),GField(361f,192f,409f,206f,12f,700,'C',-1)),
 listOf(GField(33f,210f,170f,226f,12f,600,'L',-1),GField(176f,210f,298f,226f,12f,600,'L',-1),GField(304f,210f,355f,226f,12f,700,'C',-1),GField(361f,210f,409f,226f,12f,700,'C',-1)),
 listOf(GField(33f,230f,170f,245f,12f,600,'L',-1),GField(176f,230f,298f,245f,12f,600,'L',-1),GField(304f,230f,355f,245f,12f,700,'C',-1),GField(361f,230f,409f,245f,12f,700,'C',-1)),
 listOf(GField(33f,249f,170f,264f,12f,600,'L',-1),GField(176f,249f,298f,264f,12f,600,'L',-1),GField(304f,249f,355f,264f,12f,700,'C',-1),GField(361f,249f,409f,264f,12f,700,'C',-1)),
 listOf(GField(33f,268f,170f,283f,12f,600,'L',-1),GField(176f,268f,298f,283f,12f,600,'L',-1),GField(304f,268f,355f,283f,12f,700,'C',-1),GField(361f,268f,409f,283f,12f,700,'C',-1)),
 listOf(GField(33f,287f,170f,301f,12f,600,'L',-1),GField(176f,287f,298f,301f,12f,600,'L',-1),GField(304f,287f,355f,301f,12f,700,'C',-1),GField(361f,287f,409f,301f,12f,700,'C',-1)),
 listOf(GField(33f,305f,170f,319f,12f,600,'L',-1),GField(176f,305f,298f,319f,12f,600,'L',-1),GField(304f,305f,355f,319f,12f,700,'C',-1),GField(361f,305f,409f,319f,12f,700,'C',-1)),
 listOf(GField(33f,323f,170f,337f,12f,600,'L',-1),GField(176f,323f,298f,337f,12f,600,'L',-1),GField(304f,323f,355f,337f,12f,700,'C',-1),GField(361f,323f,409f,337f,12f,700,'C',-1)),
 listOf(GField(33f,341f,170f,356f,12f,600,'L',-1),GField(176f,341f,298f,356f,12f,600,'L',-1),GField(304f,341f,355f,356f,12f,700,'C',-1),GField(361f,341f,409f,356f,12f,700,'C',-1))),
bowlRows = listOf(
 listOf(GField(438f,154f,571f,175f,15f,600,'L',-1),GField(577f,154f,619f,175f,15f,700,'C',-1),GField(625f,154f,667f,175f,15f,700,'C',-1),GField(673f,154f,711f,175f,15f,700,'C',-1)),
 listOf(GField(438f,179f,571f,199f,15f,600,'L',-1),GField(577f,179f,619f,199f,15f,700,'C',-1),GField(625f,179f,667f,199f,15f,700,'C',-1),GField(673f,179f,711f,199f,15f,700,'C',-1)),
 listOf(GField(438f,203f,571f,223f,15f,600,'L',-1),GField(577f,203f,619f,223f,15f,700,'C',-1),GField(625f,203f,667f,223f,15f,700,'C',-1),GField(673f,203f,711f,223f,15f,700,'C',-1)),
 listOf(GField(438f,227f,571f,247f,15f,600,'L',-1),GField(577f,227f,619f,247f,15f,700,'C',-1),GField(625f,227f,667f,247f,15f,700,'C',-1),GField(673f,227f,711f,247f,15f,700,'C',-1)),
 listOf(GField(438f,251f,571f,273f,15f,600,'L',-1),GField(577f,251f,619f,273f,15f,700,'C',-1),GField(625f,251f,667f,273f,15f,700,'C',-1),GField(673f,251f,711f,273f,15f,700,'C',-1))))

// GREEN & GOLD team — same structure, own offsets, nine batting rows.
val GREEN_GOLD_TEAM = GSpec(740f,440f, fields = mapOf(
 "team" to GField(145f,44f,442f,102f,34f,700,'C',-1),
 "score" to GField(505f,33f,674f,78f,34f,700,'C',-15724524),
 "overs" to GField(500f,86f,667f,108f,16f,600,'C',-1),
 "extras" to GField(535f,291f,709f,318f,17f,700,'C',-1),
 "total" to GField(540f,333f,709f,365f,18f,700,'C',-1)),
batRows = listOf(
 listOf(GField(31f,151f,154f,172f,13f,600,'L',-1),GField(160f,151f,282f,172f,13f,600,'L',-1),GField(288f,151f,344f,172f,13f,700,'C',-1),GField(350f,151f,402f,172f,13f,700,'C',-1)),
 listOf(GField(31f,176f,154f,197f,13f,600,'L',-1),GField(160f,176f,282f,197f,13f,600,'L',-1),GField(288f,176f,344f,197f,13f,700,'C',-1),GField(350f,176f,402f,197f,13f,700,'C',-1)),
 listOf(GField(31f,201f,154f,222f,13f,600,'L',-1),GField(160f,201f,282f,222f,13f,600,'L',-1),GField(288f,201f,344f,222f,13f,700,'C',-1),GField(350f,201f,402f,222f,13f,700,'C',-1)),
 listOf(GField(31f,226f,154f,247f,13f,600,'L',-1),GField(160f,226f,282f,247f,13f,600,'L',-1),GField(288f,226f,344f,247f,13f,700,'C',-1),GField(350f,226f,402f,247f,13f,700,'C',-1)),
 listOf(GField(31f,251f,154f,273f,13f,600,'L',-1),GField(160f,251f,282f,273f,13f,600,'L',-1),GField(288f,251f,344f,273f,13f,700,'C',-1),GField(350f,251f,402f,273f,13f,700,'C',-1)),
 listOf(GField(31f,277f,154f,299f,13f,600,'L',-1),GField(160f,277f,282f,299f,13f,600,'L',-1),GField(288f,277f,344f,299f,13f,700,'C',-1),GField(350f,277f,402f,299f,13f,700,'C',-1)),
 listOf(GField(31f,303f,154f,324f,13f,600,'L',-1),GField(160f,303f,282f,324f,13f,600,'L',-1),GField(288f,303f,344f,324f,13f,700,'C',-1),GField(350f,303f,402f,324f,13f,700,'C',-1)),
 listOf(GField(31f,328f,154f,349f,13f,600,'L',-1),GField(160f,328f,282f,349f,13f,600,'L',-1),GField(288f,328f,344f,349f,13f,700,'C',-1),GField(350f,328f,402f,349f,13f,700,'C',-1)),
 listOf(GField(31f,353f,154f,370f,13f,600,'L',-1),GField(160f,353f,282f,370f,13f,600,'L',-1),GField(288f,353f,344f,370f,13f,700,'C',-1),GField(350f,353f,402f,370f,13f,700,'C',-1))),
bowlRows = listOf(
 listOf(GField(437f,151f,560f,172f,15f,600,'L',-1),GField(566f,151f,612f,172f,15f,700,'C',-1),GField(618f,151f,662f,172f,15f,700,'C',-1),GField(668f,151f,711f,172f,15f,700,'C',-1)),
 listOf(GField(437f,176f,560f,197f,15f,600,'L',-1),GField(566f,176f,612f,197f,15f,700,'C',-1),GField(618f,176f,662f,197f,15f,700,'C',-1),GField(668f,176f,711f,197f,15f,700,'C',-1)),
 listOf(GField(437f,201f,560f,222f,15f,600,'L',-1),GField(566f,201f,612f,222f,15f,700,'C',-1),GField(618f,201f,662f,222f,15f,700,'C',-1),GField(668f,201f,711f,222f,15f,700,'C',-1)),
 listOf(GField(437f,226f,560f,248f,15f,600,'L',-1),GField(566f,226f,612f,248f,15f,700,'C',-1),GField(618f,226f,662f,248f,15f,700,'C',-1),GField(668f,226f,711f,248f,15f,700,'C',-1)),
 listOf(GField(437f,252f,560f,274f,15f,600,'L',-1),GField(566f,252f,612f,274f,15f,700,'C',-1),GField(618f,252f,662f,274f,15f,700,'C',-1),GField(668f,252f,711f,274f,15f,700,'C',-1))))

// PURPLE NEON team — same structure/offsets as GREEN_GOLD.
val PURPLE_NEON_TEAM = GSpec(740f,440f, fields = mapOf(
 "team" to GField(145f,44f,442f,102f,34f,700,'C',-1),
 "score" to GField(505f,33f,674f,78f,34f,700,'C',-15724524),
 "overs" to GField(500f,86f,667f,108f,16f,600,'C',-1),
 "extras" to GField(535f,291f,709f,318f,17f,700,'C',-1),
 "total" to GField(540f,333f,709f,365f,18f,700,'C',-1)),
batRows = listOf(
 listOf(GField(31f,151f,154f,172f,13f,600,'L',-1),GField(160f,151f,282f,172f,13f,600,'L',-1),GField(288f,151f,344f,172f,13f,700,'C',-1),GField(350f,151f,402f,172f,13f,700,'C',-1)),
 listOf(GField(31f,176f,154f,197f,13f,600,'L',-1),GField(160f,176f,282f,197f,13f,600,'L',-1),GField(288f,176f,344f,197f,13f,700,'C',-1),GField(350f,176f,402f,197f,13f,700,'C',-1)),
 listOf(GField(31f,201f,154f,222f,13f,600,'L',-1),GField(160f,201f,282f,222f,13f,600,'L',-1),GField(288f,201f,344f,222f,13f,700,'C',-1),GField(350f,201f,402f,222f,13f,700,'C',-1)),
 listOf(GField(31f,226f,154f,247f,13f,600,'L',-1),GField(160f,226f,282f,247f,13f,600,'L',-1),GField(288f,226f,344f,247f,13f,700,'C',-1),GField(350f,226f,402f,247f,13f,700,'C',-1)),
 listOf(GField(31f,251f,154f,273f,13f,600,'L',-1),GField(160f,251f,282f,273f,13f,600,'L',-1),GField(288f,251f,344f,273f,13f,700,'C',-1),GField(350f,251f,402f,273f,13f,700,'C',-1)),
 listOf(GField(31f,277f,154f,299f,13f,600,'L',-1),GField(160f,277f,282f,299f,13f,600,'L',-1),GField(288f,277f,344f,299f,13f,700,'C',-1),GField(350f,277f,402f,299f,13f,700,'C',-1)),
 listOf(GField(31f,303f,154f,324f,13f,600,'L',-1),GField(160f,303f,282f,324f,13f,600,'L',-1),GField(288f,303f,344f,324f,13f,700,'C',-1),GField(350f,303f,402f,324f,13f,700,'C',-1)),
 listOf(GField(31f,328f,154f,349f,13f,600,'L',-1),GField(160f,328f,282f,349f,13f,600,'L',-1),GField(288f,328f,344f,349f,13f,700,'C',-1),GField(350f,328f,402f,349f,13f,700,'C',-1)),
 listOf(GField(31f,353f,154f,370f,13f,600,'L',-1),GField(160f,353f,282f,370f,13f,600,'L',-1),GField(288f,353f,344f,370f,13f,700,'C',-1),GField(350f,353f,402f,370f,13f,700,'C',-1))),
bowlRows = listOf(
 listOf(GField(437f,151f,560f,172f,15f,600,'L',-1),GField(566f,151f,612f,172f,15f,700,'C',-1),GField(618f,151f,662f,172f,15f,700,'C',-1),GField(668f,151f,711f,172f,15f,700,'C',-1)),
 listOf(GField(437f,176f,560f,197f,15f,600,'L',-1),GField(566f,176f,612f,197f,15f,700,'C',-1),GField(618f,176f,662f,197f,15f,700,'C',-1),GField(668f,176f,711f,197f,15f,700,'C',-1)),
 listOf(GField(437f,201f,560f,222f,15f,600,'L',-1),GField(566f,201f,612f,222f,15f,700,'C',-1),GField(618f,201f,662f,222f,15f,700,'C',-1),GField(668f,201f,711f,222f,15f,700,'C',-1)),
 listOf(GField(437f,226f,560f,248f,15f,600,'L',-1),GField(566f,226f,612f,248f,15f,700,'C',-1),GField(618f,226f,662f,248f,15f,700,'C',-1),GField(668f,226f,711f,248f,15f,700,'C',-1)),
 listOf(GField(437f,252f,560f,274f,15f,600,'L',-1),GField(566f,252f,612f,274f,15f,700,'C',-1),GField(618f,252f,662f,274f,15f,700,'C',-1),GField(668f,252f,711f,274f,15f,700,'C',-1))))
}
