/*
 * Names three message kinds as fixed constants: storage, photo and server problems.
 */
package com.teldavia.courier.model

enum class CourierMessage {
    StorageError,
    DamagedPhotos,
    ServerUnavailable,
}
