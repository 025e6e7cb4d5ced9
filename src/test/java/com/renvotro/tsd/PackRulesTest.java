/*
 * Plain JUnit tests of the pack rules in StandalonePacks and PackBufferUtils, whose add calls
 * return a result code paired with a buffer. The tests carry the returned buffer into the next
 * call, so each check runs on the state the previous accepted add produced.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.scan.input.AddOutcome;
import app.scan.input.AddResult;
import app.scan.input.PackBufferUtils;
import app.scan.input.StandalonePacks;
import com.renvotro.tsd.ui.PackBuffer;
import com.renvotro.tsd.ui.StandalonePackBuffer;

import java.util.Collections;

import kotlin.Pair;
import org.junit.Test;

/** The rules a pack rests on: one nomenclature, each series once, the warehouse it was begun on, its plan as the limit. */
public class PackRulesTest {

    private static final StandalonePacks PACKS = StandalonePacks.INSTANCE;
    private static final String GLUE = "d4000000-0000-4000-8000-000000000002";
    private static final String SEALANT = "d4000000-0000-4000-8000-000000000004";

    /**
     * Derives the remaining addEntry arguments from the series, so calls differ only in series,
     * nomenclature and quantity.
     */
    private static Pair<AddResult, StandalonePackBuffer> add(StandalonePackBuffer b, String series, String nomenclature, double qty) {
        return PACKS.addEntry(b, series, "N-" + series, "2026-05-31", nomenclature, "name", "full name", qty);
    }

    @Test
    public void aPackHoldsOneNomenclatureAndEachSeriesOnce() {
        StandalonePackBuffer pack = PACKS.createBuffer("wh-1", "Основной склад");
        Pair<AddResult, StandalonePackBuffer> first = add(pack, "s1", GLUE, 2.0);
        assertEquals(AddResult.ADDED, first.getFirst());
        pack = first.getSecond();
        assertEquals(GLUE, pack.getNomenclatureGuid());

        // A repeated series (any letter case) is a duplicate even when its nomenclature differs.
        assertEquals(AddResult.DUPLICATE, add(pack, "S1", SEALANT, 1.0).getFirst());
        // A new series of another nomenclature is refused and the very same buffer instance comes
        // back. A blank nomenclature also counts as another one, while a blank series is
        // EMPTY_GUID.
        Pair<AddResult, StandalonePackBuffer> other = add(pack, "s2", SEALANT, 1.0);
        assertEquals(AddResult.OTHER_NOMENCLATURE, other.getFirst());
        assertSame(pack, other.getSecond());
        assertEquals(AddResult.OTHER_NOMENCLATURE, add(pack, "s2", " ", 1.0).getFirst());
        assertEquals(AddResult.EMPTY_GUID, add(pack, " ", GLUE, 1.0).getFirst());

        // Nomenclature guids match regardless of case, so the upper-cased glue guid is accepted: 2
        // + 3 = 5. Setting series S2 to 2 then gives 2 + 2 = 4, which shows that series lookup
        // ignores case too.
        pack = add(pack, "s2", GLUE.toUpperCase(), 3.0).getSecond();
        assertEquals(5.0, PACKS.totalQuantity(pack), 0.0);
        assertEquals(4.0, PACKS.totalQuantity(PACKS.updateQuantity(pack, "S2", 2.0)), 0.0);
    }

    @Test
    public void aPackBelongsToTheWarehouseItWasBegunOn() {
        // Warehouse guids are compared trimmed and case-insensitively. A blank warehouse on both
        // sides does not match, and a null buffer matches any warehouse.
        StandalonePackBuffer pack = PACKS.createBuffer("WH-1 ", "Основной склад");
        assertTrue(PACKS.isSameWarehouse(pack, " wh-1"));
        assertFalse(PACKS.isSameWarehouse(pack, "wh-2"));
        assertFalse(PACKS.isSameWarehouse(PACKS.createBuffer(" ", ""), ""));
        assertTrue(PACKS.isSameWarehouse(null, "wh-2"));
    }

    @Test
    public void aBoxStaysWithinItsPlan() {
        PackBuffer box = new PackBuffer("order", "wh-1", GLUE, "Клей", "", 10.0, Collections.emptyList());
        // With a plan of 10, 9.5 fits, but adding 0.6 would make 10.1 and exceeds the plan. A
        // repeated series is a duplicate whatever its quantity, and 0.5 then fills the box to
        // exactly 10 with 0 left.
        Pair<AddOutcome, PackBuffer> r = PackBufferUtils.INSTANCE.addSeries(box, "s1", "KM-1", "", 9.5);
        assertEquals(AddOutcome.ADDED, r.getFirst());
        box = r.getSecond();
        assertEquals(AddOutcome.PLAN_EXCEEDED, PackBufferUtils.INSTANCE.addSeries(box, "s2", "KM-2", "", 0.6).getFirst());
        assertEquals(AddOutcome.DUPLICATE, PackBufferUtils.INSTANCE.addSeries(box, "S1", "KM-1", "", 0.1).getFirst());
        box = PackBufferUtils.INSTANCE.addSeries(box, "s2", "KM-2", "", 0.5).getSecond();
        assertEquals("собрано 10 / осталось 0", PackBufferUtils.INSTANCE.formatProgress(box));
    }
}
