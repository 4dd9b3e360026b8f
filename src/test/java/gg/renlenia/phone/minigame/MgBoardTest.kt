/*
 * Drives the minigame board. An mg.open message opens MgBoardScreen and fills PhoneData's board
 * arrays, and later mg messages switch between the lobby and the game view. Every button, legal
 * cell and Escape sends an mg.click, whose actions the tests compare in order.
 */
package gg.renlenia.phone.minigame

import gg.renlenia.phone.TestHost
import gg.renlenia.phone.net.PhoneData
import gg.renlenia.phone.ui.MgBoardScreen
import host.Launcher
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MgBoardTest {
    /**
     * Nine cells: cells 0 and 4 have kind 1 and are not legal. owner lists only five entries,
     * which the second test expects padded to nine.
     */
    private val board = """{"t":"mg.open","game":"tictactoe","lobby":false,"cols":3,"rows":3,"kind":[1,0,0,0,1,0,0,0,0],"owner":[0,0,0,0,1],
        "legal":[false,true,true,true,false,true,true,true,true],"headline":"Du bist dran"}"""

    private fun Launcher.tap(text: String) =
        frame.ops.last { it.kind() == "text" && it.text().startsWith(text) }.let { click(it.x() + 2.0, it.y() + 2.0, 0) }
    /**
     * Drops t so each click compares as its action payload alone.
     */
    private fun clicks() = TestHost.sent("mg.click").map { it.remove("t"); it.toString() }

    /** Clicks the middle of board cell [i] (3×3 board: its top-left corner sits at the headline's y + 26). */
    private fun Launcher.cell(i: Int) {
        // Anchors on the headline text, whose y the board follows.
        val head = frame.ops.last { it.text() == "Du bist dran" }
        val cellPx = 74                                  // 640×360: min(460 / 3, 223 / 3)
        // Column i % 3 and row i / 3. The 3 × 74 = 222 px board is centred on x 320, so cell 4 is
        // clicked at x 320 − 111 + 1.5 × 74 = 320 and y headline + 26 + 111.
        click(320 - 1.5 * cellPx + (i % 3 + 0.5) * cellPx, head.y() + 26 + (i / 3 + 0.5) * cellPx, 0)
    }

    @Test
    fun `mg open shows the board, and only a legal cell sends mg click`() {
        val l = TestHost.session()
        l.server(board)
        assertInstanceOf(MgBoardScreen::class.java, l.client.field_1755)
        assertTrue("Du bist dran" in l.texts(false))
        // Illegal cells send nothing, so only cell 1 is recorded.
        l.cell(1); l.cell(4); l.cell(0)                  // 4 and 0 are taken
        assertEquals(listOf("""{"action":"cell","cell":1}"""), clicks())
    }

    @Test
    fun `mg fills missing owner and token entries, and the lobby, stake and end buttons and Escape send their actions`() {
        // Inserts a one-entry token array in front of owner.
        val l = TestHost.session(board.replace("\"owner\"", "\"token\":[3],\"owner\""))
        assertArrayEquals(intArrayOf(0, 0, 0, 0, 1, 0, 0, 0, 0), PhoneData.mgOwner)
        // Missing token entries become −1; the missing owner entries became 0.
        assertArrayEquals(intArrayOf(3, -1, -1, -1, -1, -1, -1, -1, -1), PhoneData.mgToken)
        l.server("""{"t":"mg","lobby":true,"players":[{"uuid":"a","name":"Spieler"},{"uuid":"b","name":"Nachbar"}],"botCount":0,
            "minPlayers":3,"maxSeats":4,"stake":0,"stakeEditable":true}""")
        // With 2 players and 4 seats the bot limit is 2, and minPlayers 3 is not met.
        assertTrue(l.texts(false).containsAll(listOf("Tic-Tac-Toe — Lobby", "Bots: 0   (max 2)", "Mind. 3 Spieler nötig")))
        // Tapping the unmet-minimum button still sends start. The corner click adds no action.
        l.tap("+"); l.tap("Mind. 3"); l.tap("💰 Kein Einsatz"); l.click(5.0, 5.0, 0)
        l.server("""{"t":"mg","lobby":false,"status":1,"headline":"Du hast gewonnen","showRevanche":true,"stake":50,"stakeEditable":false,
            "stakeConfirmed":1,"stakeTotal":2}""")
        // With stakeEditable false the stake label sends nothing. The confirm button shows 1 of 2
        // and sends stakeok.
        l.tap("↻ Revanche"); l.tap("💰 Einsatz: 50 $"); l.tap("Einsatz bestätigen (1/2)")
        // Escape sends leave and closes the board.
        l.press("ESCAPE")
        assertNull(l.client.field_1755)
        assertEquals(listOf("botplus", "start", "stake", "revanche", "stakeok", "leave").map { """{"action":"$it"}""" }, clicks())
    }
}
