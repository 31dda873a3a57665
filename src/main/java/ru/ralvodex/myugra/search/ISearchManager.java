package ru.ralvodex.myugra.search;

import java.util.List;

import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyFilter;
import ru.ralvodex.myugra.entities.SearchCatalogResult;
import ru.ralvodex.myugra.entities.SearchNetworkResult;
import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

public interface ISearchManager {


    public interface ISearchModelClient {
        /**
         * Вызывается после успешного завершения запроса автоподсказок
         */
        public void onSuggestionsRequestFinish(List<String> suggestions);
        /**
         * Вызывается после успешного завершения запроса локального поиска
         */
        public void onSearchCatalogFinish(SearchCatalogResult catalogResult);
        /**
         * Вызывается после успешного завершения запроса сетевого поиска
         */
        public void onSearchNetworkFinish(SearchNetworkResult networkResult);
        /**
         * Вызывается после успешного завершения запроса фильтрации недвижимости
         */
        public void onSearchRealtyFinish(List<RealEstateInfo> realties);

    }

    public enum SearchSource {
        CATALOG, COMMON, NEWS, ACTIONS, EVENTS, TOURS, ETHNICS, PHOTOREPORTS, MAGAZINES, REALTY

    }


    /**
     * Поиск подсказок текстового запроса по списку сущностей с заданным типом
     *
     * @param request Текстовый запрос
     * @param source Тип списка сущностей, по которому нужно искать подсказки
     */
    public void suggestionsRequest(String request, SearchSource source);
    /**
     * Поиск подсказок по фильтру недвижимости
     *
     * @param filter Фильтр
     */
    public void suggestionsRequest(RealtyFilter filter);
    /**
     * Локальный поиск текстового запроса по списку сущностей с заданным типом
     *
     * @param request Текстовый запрос
     * @param source Тип списка сущностей, по которому нужно искать
     */
    public void searchLocalRequest(String request, SearchSource source);
    /**
     * Сетевой поиск текстового запроса по списку сущностей с заданным типом
     *
     * @param request Текстовый запрос
     * @param source Тип списка сущностей, по которому нужно искать
     */
    public void searchNetworkRequest(String request, SearchSource source)
            throws ParserException, NetworkUnavailableException, LowConnectionException;
    /**
     * Фильтрация списка недвижимости
     *
     * @param filter Фильтр
     */
    public void searchRealtiesRequest(RealtyFilter filter);


    /**
     * Установить слушателя модели
     */
    public void setSearchModelClient(ISearchModelClient client);
    /**
     * Удалить слушателя модели
     */
    public void removeSearchModelClient();

}
