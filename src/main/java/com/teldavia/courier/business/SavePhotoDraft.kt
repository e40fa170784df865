/*
 * Saves a photo file for one custody and angle by delegating to store.
 */
package com.teldavia.courier.business

import com.teldavia.courier.model.PhotoAngle

import java.io.File

internal fun CourierBusinessRepository.savePhotoDraft(custody: String, angle: PhotoAngle, file: File) = store.save(custody, angle, file)
