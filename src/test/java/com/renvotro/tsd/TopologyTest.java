/*
 * Drives TopologyActivity from the menu against the server: tap() walks the levels by row title,
 * add buttons open dialogs that AppFlow.enter confirms, and results are checked in list counts,
 * toasts and the cells the server stored. The second test logs in to a warehouse that uses cell
 * groups and adds and renames a group through rename(). The last test calls the pure helpers that
 * build racks, suggest rack names and list lines.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import app.printer.PrintErrorDialog;
import app.scan.input.TsdHelpers;

import com.renvotro.tsd.net.TopologyCell;
import com.renvotro.tsd.net.TopologyRack;
import com.renvotro.tsd.net.TopologyRoom;
import com.renvotro.tsd.stub.LabelPrinter;
import com.renvotro.tsd.stub.Seed;
import com.renvotro.tsd.stub.WarehouseServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The topology editor from the menu: walk rooms → lines → racks → cells, add cells and rooms. */
@RunWith(RobolectricTestRunner.class)
public class TopologyTest extends ServerTest {

    /**
     * Matches rows by the adapter item's toString and clicks only the first match; a missing title
     * fails the test with its name.
     */
    private static void tap(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                // The click passes no view and uses the row index as both position and id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void topologyEditorWalksAndAddsCellsAndRooms() throws Exception {
        MenuActivity menu = (MenuActivity) AppFlow.toMenu(server);
        TopologyActivity topology = (TopologyActivity) AppFlow.menuEntry(menu, R.id.tab_home, R.string.menu_topology);
        ListView list = topology.getBinding().getListView();
        AppFlow.listLoaded(topology, list.getId());
        // The top level lists the warehouse's three rooms.
        assertEquals(3, list.getAdapter().getCount());
        tap(list, "Зона стеллажного хранения");
        // A new line takes the first line's cells as its template; a new rack starts with one cell.
        topology.getBinding().getLineButton().performClick();
        assertEquals("2", AppFlow.field().getText().toString());
        AppFlow.enter(null);
        AppFlow.until(() -> list.getAdapter().getCount() == 2);
        tap(list, "01");
        topology.getBinding().getRackButton().performClick();
        AppFlow.enter(null);
        AppFlow.until(() -> list.getAdapter().getCount() == 2);
        tap(list, "01");
        assertEquals(2, list.getAdapter().getCount());

        // A new cell goes where the user stands; the reload keeps the place.
        topology.getBinding().getCellButton().performClick();
        EditText number = AppFlow.dialog().findViewById(R.id.cell_number);
        // The suggested number follows the rack's two cells and is zero-padded to 03.
        assertEquals("03", number.getText().toString());
        AppFlow.enter(null);
        AppFlow.until(() -> list.getAdapter().getCount() == 3);
        // The newest cell is the last in the server's seed list and is checked for the room and
        // rack the user stood in.
        Seed.Cell made = server.state().seed.cells.get(server.state().seed.cells.size() - 1);
        assertEquals("Ячейка 03", made.name);
        assertEquals("c3000000-0000-4000-8000-000000000001", made.area);
        assertEquals("01", made.rack);
        // A tier: the next level, with as many cells as the last level has.
        topology.getBinding().getTierButton().performClick();
        assertEquals("2", AppFlow.field().getText().toString());
        AppFlow.enter(null);
        // The tier adds rows, taking the list from 3 to 5.
        AppFlow.until(() -> list.getAdapter().getCount() == 5);

        // A tapped cell's QR label goes to the printer.
        try (LabelPrinter printer = AppFlow.printer(topology)) {
            tap(list, "A-01-01");
            AppFlow.printFirstSize();
            assertTrue(printer.awaitJobs(1, 5000));
        }

        // A tier of rack "2" in line "01" is saved under that line and rack, and shows there.
        topology.onBackPressed();
        tap(list, "2");
        topology.getBinding().getTierButton().performClick();
        AppFlow.enter(null);
        AppFlow.until(() -> list.getAdapter().getCount() == 2);
        Seed.Cell tier = server.state().seed.cells.get(server.state().seed.cells.size() - 1);
        assertEquals("01", tier.line);
        assertEquals("2", tier.rack);

        // Rooms: an empty name, a taken one, then a new room.
        for (int i = 0; i < 3; i++) topology.onBackPressed();
        topology.getBinding().getRoomsButton().performClick();
        AppFlow.enter(null);
        // An empty name is refused on the device with a toast, without waiting for the server.
        assertEquals(topology.getString(R.string.err_topology_name_required), ShadowToast.getTextOfLatestToast());
        topology.getBinding().getRoomsButton().performClick();
        AppFlow.enter("Зона приёмки");
        // String.valueOf guards a null toast text; the server's room_exists code is shown in the
        // toast.
        AppFlow.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("room_exists"));
        topology.getBinding().getRoomsButton().performClick();
        AppFlow.enter("Зона отгрузки");
        // One new room brings the top level from three to four.
        AppFlow.until(() -> list.getAdapter().getCount() == 4);
        assertEquals(topology.getString(R.string.saved_message) + ": Зона отгрузки", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void topologyGroupsAreAddedAndRenamed() {
        // Цех сборки has cell groups and no rooms.
        Activity warehouses = AppFlow.login(AppFlow.toLogin(server), AppFlow.MASTER);
        MenuActivity menu = (MenuActivity) AppFlow.chooseWarehouse(warehouses, AppFlow.WORKSHOP);
        TopologyActivity topology = (TopologyActivity) AppFlow.menuEntry(menu, R.id.tab_home, R.string.menu_topology);
        ListView list = topology.getBinding().getListView();
        AppFlow.listLoaded(topology, list.getId());
        assertTrue(topology.isGroupMode());

        topology.getBinding().getGroupsButton().performClick();
        AppFlow.enter(null);
        // The empty name is refused and the same dialog then takes the next name.
        assertEquals(topology.getString(R.string.group_name_required), ShadowToast.getTextOfLatestToast());
        AppFlow.enter("Склад");
        AppFlow.until(() -> list.getAdapter().getCount() == 3);

        // Renaming (long tap, first action) to a sibling's name is refused, to a free one saved.
        rename(list, "склад участка");
        // The refused rename shows the conflict toast and leaves the first row as it was.
        AppFlow.until(() -> topology.getString(R.string.group_conflict_error).equals(ShadowToast.getTextOfLatestToast()));
        rename(list, "Участок монтажа");
        AppFlow.until(() -> "Участок монтажа".equals(list.getAdapter().getItem(0).toString()));
    }

    private static void rename(ListView list, String name) {
        // A long tap on the first row, then the first action of the dialog's list; idling lets the
        // name dialog appear before it is filled.
        list.getOnItemLongClickListener().onItemLongClick(list, list, 0, 0);
        AppFlow.dialog().getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        AppFlow.enter(name);
    }

    private static TopologyCell cell(String rack, String level, String position) {
        return new TopologyCell("", rack + "-" + position, "", "01", rack, "", "", level, position, "", "", "", 0, true, false);
    }

    @Test
    public void racksGroupCellsAndNamesFollowTheLastOne() {
        // Racks of a room keep their cells with a place (a line's own placeholder cell goes), count those
        // with a position, and come by rack number, names that are no number last.
        TopologyRoom room = new TopologyRoom("r", "Зал", true, 4, Arrays.asList(
                new TopologyRack("Б", 1, Arrays.asList(cell("Б", "1", "01"))),
                new TopologyRack("02", 2, Arrays.asList(cell("02", "1", "01"), cell("02", "1", ""))),
                new TopologyRack("03", 1, Arrays.asList(cell("", "", ""))),
                new TopologyRack("01", 1, Arrays.asList(cell("01", "1", "01")))));
        // Rack 03 is dropped, numbered racks come first in order, Б last, and 02 counts one cell
        // though built with 2.
        List<TopologyRack> racks = TsdHelpers.Companion.buildRacks(room);
        assertEquals(Arrays.asList("01", "02", "Б"), Arrays.asList(racks.get(0).getName(), racks.get(1).getName(), racks.get(2).getName()));
        assertEquals(1, racks.get(1).getCellsCount());

        // After trimming, the highest number plus one keeps its prefix (R7 gives R8); blank names
        // give 1; names with no number give their count plus one, here 3.
        assertEquals("R8", PrintErrorDialog.suggestRackName(Arrays.asList("R1", " R7 ")));
        assertEquals("1", PrintErrorDialog.suggestRackName(Arrays.asList(" ", "")));
        assertEquals("3", PrintErrorDialog.suggestRackName(Arrays.asList("A", "B")));
        assertEquals(Arrays.asList("01", "02"), TopologyActivity.Companion.lineNames(Arrays.asList(
                cell("1", "", ""), new TopologyCell("", "", "", " 02 ", "", "", "", "", "", "", "", "", 0, true, false), cell("1", "", ""))));
        // A line with no cells in the room gives no racks.
        assertTrue(TopologyActivity.Companion.racksForLine("09", room, new com.renvotro.tsd.net.TopologyDto()).isEmpty());
    }
}
