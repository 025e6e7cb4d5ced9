/*
 * Declares the server's HTTP endpoints as a Retrofit interface. Each method returns an unexecuted
 * Call that the caller runs with execute or enqueue, and a Call runs only once, so a retry needs
 * clone. Every method except registerDevice sends the session token in the X-Auth-Token header.
 * Paths have no leading slash, so Retrofit resolves them against the base URL's path. Several
 * paths serve more than one method, told apart by HTTP verb or by query parameters.
 */
package com.renvotro.tsd.net

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    /**
     * This is the only endpoint sent without an X-Auth-Token header, and it answers with a
     * TokenResponse.
     */
    @POST("register_device")
    fun registerDevice(@Body request: RegisterDeviceRequest): Call<TokenResponse>

    /**
     * Needs both a token and an AuthRequest, so the caller must already hold a token before making
     * this call.
     */
    @POST("auth")
    fun authenticate(@Header("X-Auth-Token") token: String, @Body request: AuthRequest): Call<AuthResponse>

    @GET("feeder_list")
    fun getFeederList(@Header("X-Auth-Token") token: String, @Query("warehouse") warehouse: String): Call<FeederListResponse>

    /**
     * Only some POSTs, such as this one, declare Content-Type application/json statically; the
     * others rely on the content type of the converted body.
     */
    @POST("feeder_add")
    @Headers("Content-Type: application/json")
    fun postFeederAdd(@Header("X-Auth-Token") token: String, @Body request: FeederAddRequest): Call<FeederAddResponse>

    @GET("feeder_status")
    fun getFeederStatus(@Header("X-Auth-Token") token: String, @Query("warehouse") warehouse: String, @Query("feeder") feeder: String): Call<FeederStatusResponse>

    /**
     * limit is sent as a String, so the caller formats the number itself; warehouse W, feeder F
     * and limit "20" give feeder_history?warehouse=W&feeder=F&limit=20.
     */
    @GET("feeder_history")
    fun getFeederHistory(@Header("X-Auth-Token") token: String, @Query("warehouse") warehouse: String, @Query("feeder") feeder: String, @Query("limit") limit: String): Call<FeederHistoryResponse>

    @POST("feeder_install")
    @Headers("Content-Type: application/json")
    fun postFeederInstall(@Header("X-Auth-Token") token: String, @Body request: FeederInstallRequest): Call<FeederInstallResponse>

    /**
     * Shares GET series with getSeriesAll. This variant filters by nomenclature and parses into
     * SeriesDto, while getSeriesAll sends all and returns the raw JsonObject for the caller to
     * read. POST series is createSeries.
     */
    @GET("series")
    fun getSeries(@Header("X-Auth-Token") token: String, @Query("barcode") barcode: String, @Query("nomenclature") nomenclature: String): Call<SeriesDto>

    @GET("series")
    fun getSeriesAll(@Header("X-Auth-Token") token: String, @Query("barcode") barcode: String, @Query("all") all: String): Call<JsonObject>

    @GET("warehouses")
    fun getWarehouses(@Header("X-Auth-Token") token: String, @Query("mode") mode: String? = null): Call<List<WarehouseDto>>

    @GET("topology_warehouses")
    fun getTopology(@Header("X-Auth-Token") token: String, @Query("warehouse") warehouse: String): Call<TopologyDto>

    /**
     * Rooms, groups and cells are saved through three separate endpoints, each with its own
     * request and response type.
     */
    @POST("topology_save_room")
    fun saveRoom(@Header("X-Auth-Token") token: String, @Body request: SaveRoomRequest): Call<SaveRoomResponse>

    @POST("topology_save_group")
    fun saveGroup(@Header("X-Auth-Token") token: String, @Body request: SaveGroupRequest): Call<SaveGroupResponse>

    @POST("topology_save_cell")
    fun saveCell(@Header("X-Auth-Token") token: String, @Body request: SaveCellRequest): Call<SaveCellResponse>

    /**
     * The body is read as a JSON array, giving a list of balances for the one cell passed.
     */
    @GET("cell_balances")
    fun getCellBalances(@Header("X-Auth-Token") token: String, @Query("cell") cell: String): Call<List<CellBalanceDto>>

    @GET("stock_balance")
    fun getStockBalance(@Header("X-Auth-Token") token: String, @Query("warehouse") warehouse: String, @Query("nomenclature") nomenclature: String? = null): Call<List<StockBalanceDto>>

    /**
     * warehouse is nullable but has no default, so every caller must pass it, and null omits it.
     * storageAreas and executor may be left out. The result uses the same PlacementOrderDto list
     * as getPlacementOrders.
     */
    @GET("picking_orders")
    fun getPickingOrders(@Header("X-Auth-Token") token: String, @Query("warehouse") warehouse: String?, @Query("storage_areas") storageAreas: String? = null, @Query("executor") executor: String? = null): Call<List<PlacementOrderDto>>

    /**
     * The single picking and placement order endpoints both parse into PickingOrderDto, and
     * postPicking and postPlacement both send a PickingRequest, so changing these types affects
     * both flows.
     */
    @GET("picking_order")
    fun getPickingOrder(@Header("X-Auth-Token") token: String, @Query("guid") guid: String): Call<PickingOrderDto>

    @POST("picking")
    fun postPicking(@Header("X-Auth-Token") token: String, @Body request: PickingRequest): Call<OperationResponse>

    /**
     * GET and POST share packing_list, while closing a box uses the separate path
     * packing_list/close.
     */
    @GET("packing_list")
    fun getPackingList(@Header("X-Auth-Token") token: String, @Query("order") order: String): Call<PackingListDto>

    @POST("packing_list")
    fun postPackingList(@Header("X-Auth-Token") token: String, @Body request: PackingListRequest): Call<PackingListResponse>

    @POST("packing_list/close")
    fun closePackingList(@Header("X-Auth-Token") token: String, @Body request: CloseBoxRequest): Call<CloseBoxResponse>

    @GET("placement_orders")
    fun getPlacementOrders(@Header("X-Auth-Token") token: String, @Query("warehouse") warehouse: String?, @Query("storage_areas") storageAreas: String? = null, @Query("executor") executor: String? = null): Call<List<PlacementOrderDto>>

    @GET("cell")
    fun getCell(@Header("X-Auth-Token") token: String, @Query("barcode") barcode: String): Call<CellDto>

    @GET("users")
    fun getUsers(@Header("X-Auth-Token") token: String): Call<List<TsdUser>>

    /**
     * postTransfer is one of many POSTs that answer with the shared OperationResponse type.
     */
    @POST("transfer")
    fun postTransfer(@Header("X-Auth-Token") token: String, @Body request: TransferRequest): Call<OperationResponse>

    @GET("placement_order")
    fun getPlacementOrder(@Header("X-Auth-Token") token: String, @Query("guid") guid: String): Call<PickingOrderDto>

    @POST("placement")
    fun postPlacement(@Header("X-Auth-Token") token: String, @Body request: PickingRequest): Call<OperationResponse>

    @POST("assembly")
    fun postAssembly(@Header("X-Auth-Token") token: String, @Body request: AssemblyRequest): Call<OperationResponse>

    @GET("object_type")
    fun getObjectType(@Header("X-Auth-Token") token: String, @Query("guid") guid: String): Call<ObjectTypeDto>

    @POST("cell_inventory")
    fun postCellInventory(@Header("X-Auth-Token") token: String, @Body request: CellInventoryRequest): Call<OperationResponse>

    @POST("cell_transfer")
    fun postCellTransfer(@Header("X-Auth-Token") token: String, @Body request: CellTransferRequest): Call<OperationResponse>

    @GET("packing_box")
    fun getPackingBox(@Header("X-Auth-Token") token: String, @Query("box") box: String): Call<PackingBoxDto>

    /**
     * Looks up a nomenclature by barcode; getNomenclatureByGuid uses a different path but parses
     * into the same NomenclatureDto.
     */
    @GET("nomenclature")
    fun getNomenclature(@Header("X-Auth-Token") token: String, @Query("barcode") barcode: String): Call<NomenclatureDto>

    @GET("nomenclature_guid")
    fun getNomenclatureByGuid(@Header("X-Auth-Token") token: String, @Query("guid") guid: String): Call<NomenclatureDto>

    /**
     * Both filters are nullable with no defaults, so callers pass them explicitly, and a null
     * filter is left out of the query.
     */
    @GET("purchase_orders")
    fun getPurchaseOrders(@Header("X-Auth-Token") token: String, @Query("warehouse") warehouse: String?, @Query("executor") executor: String?): Call<List<PurchaseOrderDto>>

    @GET("purchase_order_items")
    fun getPurchaseOrderItems(@Header("X-Auth-Token") token: String, @Query("order") order: String): Call<List<PurchaseOrderItemDto>>

    @POST("receipt")
    fun postReceipt(@Header("X-Auth-Token") token: String, @Body request: ReceiptRequest): Call<OperationResponse>

    @POST("resorting")
    fun postResorting(@Header("X-Auth-Token") token: String, @Body request: ResortingRequest): Call<OperationResponse>

    @GET("inventory_documents")
    fun getInventoryDocuments(@Header("X-Auth-Token") token: String, @Query("warehouse") warehouse: String): Call<InventoryDocumentsResponse>

    /**
     * Retrofit fills {guid} from guid and URL-encodes it, so a value containing a slash stays one
     * path segment. For example, guid "abc" requests inventory_documents/abc.
     */
    @GET("inventory_documents/{guid}")
    fun getInventoryDocument(@Header("X-Auth-Token") token: String, @Path("guid") guid: String): Call<InventoryDocumentDetailsDto>

    @POST("inventory")
    fun postInventory(@Header("X-Auth-Token") token: String, @Body request: InventoryRequest): Call<OperationResponse>

    /**
     * Uses the same path as getInventoryDocument but with PUT, and takes the same InventoryRequest
     * that postInventory sends to inventory.
     */
    @PUT("inventory_documents/{guid}")
    @Headers("Content-Type: application/json")
    fun putInventoryDocument(@Header("X-Auth-Token") token: String, @Path("guid") guid: String, @Body request: InventoryRequest): Call<OperationResponse>

    @POST("receipt_pack")
    fun postReceiptPack(@Header("X-Auth-Token") token: String, @Body request: ReceiptPackRequest): Call<ReceiptPackResponse>

    @GET("storage_areas")
    fun getStorageAreas(@Header("X-Auth-Token") token: String, @Query("warehouse") warehouse: String): Call<StorageAreasResponse>

    @GET("receipt_pack_received")
    fun getReceiptPackReceived(@Header("X-Auth-Token") token: String, @Query("order") order: String): Call<ReceiptPackReceivedDto>

    /**
     * Both filters default to null, so getAssemblyOrders(token) sends no query parameters at all.
     */
    @GET("assembly_orders")
    fun getAssemblyOrders(@Header("X-Auth-Token") token: String, @Query("warehouse") warehouse: String? = null, @Query("address_type") addressType: String? = null): Call<AssemblyOrdersResponse>

    /**
     * Returns the lines of one order as a JSON array of AssemblyItemDto.
     */
    @GET("assembly_order_items")
    fun getAssemblyOrderItems(@Header("X-Auth-Token") token: String, @Query("order") order: String): Call<List<AssemblyItemDto>>

    @POST("dellin_preorder")
    fun postDlPreorder(@Header("X-Auth-Token") token: String, @Body request: DlPreorderRequest): Call<DlPreorderResponse>

    @POST("generate_barcode")
    fun generateBarcode(@Header("X-Auth-Token") token: String, @Body request: GenerateBarcodeRequest): Call<GenerateBarcodeResponse>

    @POST("pack_aggregate")
    fun postPackAggregate(@Header("X-Auth-Token") token: String, @Body request: PackAggregateRequest): Call<PackAggregateResponse>

    @POST("series")
    fun createSeries(@Header("X-Auth-Token") token: String, @Body request: CreateSeriesRequest): Call<SeriesRefDto>

    /**
     * picking_places has three methods: this GET by order, postPickingPlaces with a request body,
     * and createPlacesToRequest, which sends only query parameters and, unlike every other method
     * here, takes the token last.
     */
    @GET("picking_places")
    fun getPickingPlaces(@Header("X-Auth-Token") token: String, @Query("order") order: String): Call<PickingPlacesResponse>

    @POST("picking_places")
    fun postPickingPlaces(@Header("X-Auth-Token") token: String, @Body request: PickingPlacesRequest): Call<PickingPlacesResponse>

    /**
     * The same POST without a count: the server makes the picking's places itself, or returns those it
     * already has.
     */
    @POST("picking_places")
    fun createPlacesToRequest(@Query("picking_guid") pickingGuid: String, @Query("force_zone") forceZone: Boolean, @Header("X-Auth-Token") token: String): Call<PickingPlacesResponse>

    /**
     * Production stages are listed per warehouse. Stage output and transfer acceptance are JSON
     * POSTs, and transfer items are fetched per order.
     */
    @GET("production_stages")
    fun getProductionStages(@Header("X-Auth-Token") token: String, @Query("warehouse") warehouse: String): Call<ProductionStagesResponse>

    @POST("production_stage_output")
    @Headers("Content-Type: application/json")
    fun postStageOutput(@Header("X-Auth-Token") token: String, @Body request: StageOutputRequest): Call<StageOutputResponse>

    @GET("production_transfer_items")
    fun getProductionTransferItems(@Header("X-Auth-Token") token: String, @Query("order") order: String): Call<ProductionTransferItemsResponse>

    @POST("production_transfer_accept")
    @Headers("Content-Type: application/json")
    fun postProductionTransferAccept(@Header("X-Auth-Token") token: String, @Body request: ProductionTransferAcceptRequest): Call<ProductionTransferAcceptResponse>
}
