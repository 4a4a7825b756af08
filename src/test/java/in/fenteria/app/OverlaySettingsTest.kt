/*
 * Job 20: overlay settings rules. Saved design, theme, panel and studio values resolve to valid
 * ones; strip and card text helpers; thumbnail name fitting; premium team card geometry.
 */
package `in`.fenteria.app

import org.junit.Assert.*
import org.junit.Test

class OverlaySettingsTest {
    /**
     * Short aliases for the four settings objects under test.
     */
    private val T = TemplateMath
    private val M = ThemeMath
    private val P = PanelMath
    private val St = StudioMath

    /**
     * The SIMPLE strip has no shield slot, GOLD cards are gold, the RED_BLACK theme uses the asset
     * key red-black, toggling from NONE opens the menu, and the media position after TR is BR.
     */
    @Test fun savedOverlaySettingsResolveJob20() {
        assertFalse(T.hasSlot(T.resolveStripDesign("SIMPLE"), "shield"))
        assertTrue(T.goldCards(T.resolveCardDesign("GOLD")))
        assertEquals("red-black", M.byId(M.resolve("RED_BLACK")).assetKey)
        assertEquals(P.MENU, P.toggle(P.NONE, P.MENU))
        assertEquals(St.MEDIA_BR, St.nextMediaPos(St.resolveMediaPos("TR")))
    }

    @Test fun designIdsFallBackToClassicAndSlotsFollowTheResolvedDesign() {
        assertEquals("CLASSIC", T.resolveStripDesign(null))
        // Ids match case-sensitively: lowercase simple falls back to CLASSIC, and SIMPLE is a
        // strip design but not a card design.
        assertEquals("CLASSIC", T.resolveStripDesign("simple"))
        assertEquals("CLASSIC", T.resolveCardDesign("SIMPLE"))
        assertEquals("CLASSIC", T.stripTemplate("NOPE").id)
        assertEquals(setOf("score", "batsmen", "bowler", "chips", "needTab"), T.slotsFor("SIMPLE"))
        // An unknown id gets the CLASSIC slot set of 10, while SIMPLE has 5.
        assertEquals(10, T.slotsFor("bogus").size)
        assertTrue(T.coreSlotsPresent("SIMPLE") && T.coreSlotsPresent("GOLD"))
        assertFalse(T.goldCards("SIMPLE"))
    }

    @Test fun themeIdsResolveToRegistryWithClassicFallback() {
        // Theme ids are case-sensitive, and CLASSIC resolves but does not count as a theme.
        assertEquals("CLASSIC", M.resolve("navy_gold"))
        assertEquals("CLASSIC", M.byId("X").id)
        assertTrue(M.isTheme("PURPLE_NEON"))
        assertFalse(M.isTheme("CLASSIC")); assertFalse(M.isTheme("X"))
    }

    @Test fun statBoxesMatchSynonymsOnceThenLeftoversFillGaps() {
        // AVG matches no label, so it fills the first empty slot, ahead of RUNS in slot 2.
        assertEquals(listOf("20", "40", "", ""), M.statValues(listOf("RUNS" to "40", "AVG" to "20"), M.BAT_STAT_LABELS))
        val boxes = listOf("Matches" to "12", "sr" to "140.5", "Runs" to "300", "SR" to "99")
        // Of the two strike rates only one takes the strike-rate slot: 99 lands third and 140.5
        // fills the last gap.
        assertEquals(listOf("12", "300", "99", "140.5"), M.statValues(boxes, M.BAT_STAT_LABELS))
        // Labels match regardless of case, and the third slot stays empty because no box matches
        // it.
        assertEquals(listOf("5", "9", "", "6.1"),
            M.statValues(listOf("econ" to "6.1", "Wkts" to "9", "MATCHES" to "5"), M.BOWL_STAT_LABELS))
    }

    @Test fun stripTextNeedLineAndAbbreviation() {
        // The name is trimmed and upper-cased, and with the flag set the star becomes " *";
        // without the flag the star is dropped.
        assertEquals("VIRAT KOHLI *", M.stripName("  virat kohli* ", true))
        assertEquals("BUMRAH", M.stripName("Bumrah *", false))
        // 150 − 120 = 30 runs off 18 balls. The text is empty once the target is reached, when the
        // target is 0 or when no balls are left.
        assertEquals("30 OFF 18", M.needText(150, 120, 18))
        assertEquals("", M.needText(150, 150, 6))
        assertEquals("", M.needText(0, 10, 6)); assertEquals("", M.needText(150, 10, 0))
        // Only the first word is cut to an initial, a lone word is kept whole, and a double space
        // collapses to one.
        assertEquals("A. CD EF *", M.abbreviate("AB CD EF *"))
        assertEquals("V. KOHLI", M.abbreviate("VIRAT  KOHLI"))
        assertEquals("DHONI *", M.abbreviate("DHONI *"))
    }

    @Test fun panelTapsSwitchCloseAndIgnoreUnknownNames() {
        // Toggling the open panel closes it, and an unknown target gives NONE. An unknown current
        // panel acts as none, so the menu opens.
        assertEquals(P.NONE, P.toggle(P.MENU, P.MENU))
        assertEquals(P.TEMPLATES, P.toggle(P.MENU, P.TEMPLATES))
        assertEquals(P.NONE, P.toggle(P.MENU, "bogus"))
        assertEquals(P.MENU, P.toggle("junk", P.MENU))
        assertEquals(P.TEMPLATES, P.open(P.TEMPLATES, P.TEMPLATES))
        assertTrue(P.isOpen(P.MENU, P.MENU))
        // Neither an unknown name nor NONE counts as open.
        assertFalse(P.isOpen("junk", "junk")); assertFalse(P.isOpen(P.NONE, P.NONE))
        assertFalse(P.anyOpen("junk"))
    }

    @Test fun studioValuesClampAndCycle() {
        assertEquals(St.MEDIA_TR, St.resolveMediaPos(null))
        assertEquals(St.MEDIA_TL, St.nextMediaPos(St.MEDIA_BR))
        // An unknown position gives BR, the same as the step after TR.
        assertEquals(St.MEDIA_BR, St.nextMediaPos("??"))
        assertEquals(10, St.resolveMediaSizePct(5)); assertEquals(60, St.resolveMediaSizePct(99))
        assertEquals(St.TEXT_TOP, St.resolveTextPos(null))
        // The gain percent is held to 0–150: 30000 × 1.5 = 45000 is clipped to the 16-bit limit
        // 32767, 500% acts as 150% (1000 → 1500), and −20% gives 0.
        assertEquals(32767, St.applyGain(30_000, 150))
        assertEquals(-32768, St.applyGain(-30_000, 150))
        assertEquals(1500, St.applyGain(1000, 500)); assertEquals(0, St.applyGain(1000, -20))
        assertEquals(100, St.resolveFocusPct(120))
    }

    @Test fun focusSliderMapsToDiopters() {
        // Reads as max × (1 − pct/100): 10 × 0.75 = 7.5, and −5 is treated as 0.
        assertEquals(7.5f, St.focusDiopters(25, 10f), 1e-6f)
        assertEquals(0f, St.focusDiopters(100, 10f), 0f)
        assertEquals(10f, St.focusDiopters(-5, 10f), 0f)
        assertEquals(0f, St.focusDiopters(50, 0f), 0f)
    }

    /**
     * A fake text measure: characters × size × 0.5.
     */
    private val measure = { s: String, size: Float -> s.length * size * 0.5f }

    @Test fun teamNameBreaksIntoLinesAtTheLargestFittingSize() {
        assertEquals(listOf("MUMBAI", "INDIANS") to 94f, ThumbTemplates.fitName("Mumbai Indians", 500f, 205f, measure))
        assertEquals(listOf("ROYAL", "CHALLENGERS", "BANGALORE") to 64f,
            ThumbTemplates.fitName("Royal Challengers Bangalore", 400f, 205f, measure))
        // When nothing fits the box, the name stays on one line at size 26; a blank name becomes
        // TEAM.
        assertEquals(listOf("A B") to 26f, ThumbTemplates.fitName("a b", 10f, 10f, measure))
        assertEquals(listOf("TEAM") to 26f, ThumbTemplates.fitName("   ", 10f, 10f, measure))
        // The tournament name is trimmed and upper-cased and joined to the overs with a bullet;
        // blank with 0 overs gives LIVE CRICKET.
        assertEquals("IPL 2025  •  20 OVERS", ThumbTemplates.tourLine(" ipl 2025 ", 20))
        assertEquals("LIVE CRICKET", ThumbTemplates.tourLine("  ", 0))
    }

    @Test fun teamCardTagShrinksPillsCenterAndRowsCap() {
        val L = TeamCardLayout
        // The first value is a scale factor: 0.804 here, never below 0.35 for long tags, and 1 for
        // short or negative widths.
        assertArrayEquals(floatArrayOf(0.804f, 0.435f, 0.155f), L.tagLayout(600f, 50f, 1613f), 1e-3f)
        assertEquals(0.35f, L.tagLayout(2000f, 50f, 1613f)[0], 0f)
        assertEquals(1f, L.tagLayout(400f, 50f, 1613f)[0], 0f); assertEquals(1f, L.tagLayout(-5f, 50f, 1613f)[0], 0f)
        assertArrayEquals(floatArrayOf(0.573f, 0.3185f, 0.631f, 0.3409f), L.pillRect(0.602f, L.BAT_BAR), 1e-4f)
        assertArrayEquals(floatArrayOf(0.032f, 0.7165f, 0.969f, 0.758f), L.barRect(L.BOWL_BAR), 0f)
        // 0.303 / 11 = 0.02755. With 5 rows the result is below 0.303 / 5 = 0.0606, so it is
        // capped; with 0 rows the third argument is returned.
        assertEquals(0.02755f, L.rowHeight(0.303f, 11, L.PNG_BAT_ROW_H), 1e-5f)
        assertEquals(0.04342f, L.rowHeight(0.303f, 5, L.PNG_BAT_ROW_H), 1e-5f)
        assertEquals(0.037f, L.rowHeight(0.303f, 0, 0.037f), 0f)
        // 14 with the flag gives 12, and −1 gives 0.
        assertEquals(12, L.battingSlots(14, true)); assertEquals(0, L.battingSlots(-1, false))
    }
}
