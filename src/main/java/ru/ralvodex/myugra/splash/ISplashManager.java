package ru.ralvodex.myugra.splash;

import ru.ralvodex.myugra.entities.ImageDescriptor;

public interface ISplashManager {
    /**
     * обновить картинку для сплеш скрина (при возможности)
     */
    void updateSplashImageIfPossible();

    /**
     * получить дескриптор текущей картинки на сплэш скрин.
     */
    ImageDescriptor getSplashImageDescriptor();

}
