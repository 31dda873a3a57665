/*
 * Declares the contract the realty screens and loaders use to read the realty catalog, the user's
 * own applications and the city list, either from a cache or from the network. It also declares
 * single-realty lookup by id and add, update and delete operations in a result-returning form and
 * a void form named Async, plus local cache edits. Listeners register with the manager and are
 * called with one of the OPERATION_* codes and the realty involved. Network reads return an
 * OperationResult, while cache reads return plain values, most of which are marked nullable.
 */
package ru.ralvodex.myugra.realty;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealEstateInfoGroup;
import ru.ralvodex.myugra.entities.RealtyCity;
import ru.ralvodex.myugra.entities.RealtyFilter;

public interface IRealtyManager {
    /**
     * Operation codes passed as the operation argument of OnOperationListener callbacks; the three
     * values are distinct, so a listener can switch on them.
     */
    int OPERATION_ADD = 1;
    int OPERATION_UPDATE = 2;
    int OPERATION_DELETE = 3;

    void registerOnOperationListener(@NonNull OnOperationListener listener);

    void unregisterOnOperationListener(@NonNull OnOperationListener listener);

    /**
     * Unlike the other cache getters, this one is marked non-null, so callers may iterate the
     * result without a null check.
     */
    @NonNull
    List<RealEstateInfo> getRealtyCatalogFromCache(@NonNull RealtyFilter filter);

    List<String> getRealtyCatalogSuggestions(@NonNull RealtyFilter filter);

    /**
     * RealtyListLoader calls this with the same filter it then passes to
     * getRealtyCatalogFromCache, and ignores the returned result.
     */
    @NonNull
    OperationResult<List<RealEstateInfo>> getRealtyCatalogFromNetwork(@NonNull RealtyFilter filter);

    /**
     * пытается получить загруженную заявку из кэша
     * возвращает null, если заявка отсутствует в кэше
     *
     * @param id идентификатор заявки
     * @return null или найденная в кэше заявка
     */
    RealEstateInfo getMyRealtyApplicationFromCacheById(String id);

    /**
     * Marked nullable, so every caller must handle a null list as well as an empty one.
     */
    @Nullable
    List<RealEstateInfoGroup> getMyRealtyApplicationsFromCache();

    @NonNull
    OperationResult<List<RealEstateInfoGroup>> getMyRealtyApplicationsFromNetwork();

    @Nullable
    List<RealtyCity> getRealtyCitiesFromCache();

    @NonNull
    OperationResult<List<RealtyCity>> getRealtyCitiesFromNetwork();

    void addOrUpdateRealtyApplicationLocal(@NonNull RealEstateInfo estateInfo);

    /**
     * Returns the outcome wrapped in OperationResult, whereas addRealtyApplicationAsync returns
     * nothing, so its outcome cannot come back through its return value.
     */
    OperationResult<Boolean> addRealtyApplication(@NonNull RealEstateInfo newRealty, @NonNull List<Uri> images);

    void addRealtyApplicationAsync(@NonNull RealEstateInfo newRealty, @NonNull List<Uri> images);

    /**
     * Takes the new image Uris and a separate list of image descriptors. The network client
     * receives the same two lists as newImages and deleteImages.
     */
    OperationResult<Boolean> updateRealtyApplication(@NonNull RealEstateInfo updatedRealty,
                                                     @NonNull List<Uri> images,
                                                     @NonNull List<ImageDescriptor> imageDescriptors);

    void updateRealtyApplicationAsync(@NonNull RealEstateInfo updatedRealty,
                                      @NonNull List<Uri> images,
                                      @NonNull List<ImageDescriptor> imageDescriptors);

    /**
     * Identifies the application only by its id string, unlike add and update, which take the
     * whole RealEstateInfo.
     */
    OperationResult<Boolean> deleteRealtyApplication(@NonNull String realtyId);

    void deleteRealtyApplicationAsync(@NonNull String realtyId);

    void deleteRealtyApplicationLocal(@NonNull String realtyId);

    OperationResult<RealEstateInfo> getRealtyById(String realtyId);

    interface OnOperationListener {
        /**
         * Receives the manager itself, so one listener registered with several managers can tell
         * which one raised the event.
         */
        void onOperationStart(IRealtyManager manager, int operation, RealEstateInfo realty);

        /**
         * @param realty модифицированный (добавленный, обновлённый, удалённый) объект
         * @param result результат операции
         */
        void onOperationFinish(IRealtyManager manager, int operation, RealEstateInfo realty,
                               OperationResult<Boolean> result);
    }
}
