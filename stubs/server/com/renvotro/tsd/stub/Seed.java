// Stand-in for the warehouse server: the shape of its data file (stubs/server-data.json). Gson fills
// these classes with snake_case keys (fullName <- full_name); the server changes them in memory.
package com.renvotro.tsd.stub;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Seed {

    public Provisioning provisioning = new Provisioning();
    public List<Warehouse> warehouses = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<StorageArea> storageAreas = new ArrayList<>();
    public List<Nomenclature> nomenclature = new ArrayList<>();
    public List<Series> series = new ArrayList<>();
    public List<Cell> cells = new ArrayList<>();
    /** The cell group tree of warehouses without rooms (parent "" at the root). */
    public List<Group> groups = new ArrayList<>();
    /** SMT feeders of the production warehouses and the reel (series) on each. */
    public List<Feeder> feeders = new ArrayList<>();
    /** Documents by list name: purchase_orders, placement_orders, picking_orders, assembly_orders, inventory_documents, … */
    public Map<String, List<Document>> documents = new LinkedHashMap<>();
    /** Feedback as the proxy keeps it (FeedbackItemDto's keys); device_id names the terminal that sent it. */
    public List<JsonObject> feedback = new ArrayList<>();
    /** The published update (UpdateManifest's keys; apk_file lies in stubs/update/), or null. */
    public JsonObject update;

    /** What the admin QR carries: the key a device registers with, the proxy's token and base id, Basic credentials. */
    public static final class Provisioning {
        public String key = "";
        public String wsToken = "";
        public String base = "";
        public String login = "";
        public String password = "";
    }

    public static final class Warehouse {
        public String guid = "";
        public String name = "";
        /** "none" (not addressed), "cells" or "balances". */
        public String addressMode = "none";
        public String unitName = "";
        public boolean ordinalReceipt;
        public boolean ordinalShipment;
        /** A production unit: listed only for warehouses?mode=production. */
        public boolean production;
    }

    public static final class User {
        public String guid = "";
        public String name = "";
        public String role = "";
        /** tsd_mode after login, e.g. "Склад" or "Производство". */
        public String mode = "";
    }

    public static final class StorageArea {
        public String guid = "";
        public String name = "";
        public String warehouse = "";
        /** A room of the topology: its cells are addressed. */
        public boolean addressed;
    }

    public static final class Nomenclature {
        public String guid = "";
        public String code = "";
        public String name = "";
        public String fullName = "";
        public String article = "";
        @SerializedName("package")
        public String packageName = "";
        public List<String> barcodes = new ArrayList<>();
        public boolean series;
        public boolean seriesNumberRequired;
        public boolean seriesExpirationRequired;
        /** Whether a series is one unit (null: not said). */
        public Boolean seriesInstance;
    }

    public static final class Series {
        public String guid = "";
        public String nomenclature = "";
        public String number = "";
        public String expiration = "";
    }

    public static final class Cell {
        public String guid = "";
        public String name = "";
        public String barcode = "";
        public String warehouse = "";
        public String area = "";
        /** Its place in the topology: room (area), line, rack, level and position, or a section, or a group. */
        public String line = "";
        public String rack = "";
        public String section = "";
        public String level = "";
        public String position = "";
        public String group = "";
        public String code = "";
        public String cellType = "Хранение";
        public String sizeType = "";
        public boolean active = true;
    }

    public static final class Feeder {
        public String code = "";
        public String warehouse = "";
        /** The installed reel's series guid, "" when empty. */
        public String series = "";
        public String installedAt = "";
        public String installedBy = "";
    }

    public static final class Group {
        public String guid = "";
        public String name = "";
        public String warehouse = "";
        public String parent = "";
        public int level = 1;
    }

    /** Any order or document; each list in {@link Seed#documents} uses the fields it needs. */
    public static final class Document {
        public String guid = "";
        /** The 1C type name object_type answers, e.g. "Документ.ЗаказПоставщику". */
        public String type = "";
        public String number = "";
        public String date = "";
        public String warehouse = "";
        public String status = "";
        /** Assembly orders: awaiting_picking, awaiting_documents, awaiting_shipment, in_progress. */
        public String state = "";
        public String partner = "";
        /** User guid, "" while nobody has taken it. */
        public String executor = "";
        public List<String> storageAreas = new ArrayList<>();
        /** "client", "transfer", "production_transfer", … */
        public String orderType = "";
        /** Picking orders: the assembly order (client or transfer order) they pick for. */
        public String clientOrder = "";
        public String destinationWarehouse = "";
        public String comment = "";
        public String room = "";
        /** Client orders: the carrier ("dl" for the pre-order service), the delivery address and its track number once pre-ordered. */
        public String carrier = "";
        public String deliveryAddress = "";
        public String trackNumber = "";
        /** Picking orders: the shipping places made for it. */
        public int places;
        /** Finished: no longer listed. */
        public boolean done;
        public List<Line> lines = new ArrayList<>();
    }

    public static final class Line {
        public String nomenclature = "";
        public String characteristic = "";
        public String series = "";
        public String cell = "";
        /** Planned (or, for inventory, accounted) quantity. */
        public double quantity;
        /** Received / placed / picked / counted so far. */
        public double done;
    }
}
