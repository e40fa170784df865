/*
 * Binds a CourierViewModel into a function that takes a PhotoAngle and a File and forwards both to
 * savePhoto.
 */
package com.teldavia.courier.ui

import com.teldavia.courier.model.PhotoAngle
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to CourierViewModel.savePhoto.
internal class CourierAppSavePhotoRef(private val viewModel: CourierViewModel) :
    FunctionReferenceImpl(2, viewModel, CourierViewModel::class.java, "savePhoto", "savePhoto(Lcom/teldavia/courier/model/PhotoAngle;Ljava/io/File;)V", 0),
    (PhotoAngle, File) -> Any? {
    /**
     * The angle comes first and the source file second, matching the descriptor, and the file is
     * passed on as is.
     */
    override fun invoke(angle: PhotoAngle, source: File) = viewModel.savePhoto(angle, source)
}
