/*
 * Parcelable card item holding a sort index, an optional type, a title and a payload.
 * writeToParcel and CREATOR must write and read the fields in the same order.
 */
package com.dorderio.app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.annotation.KeepName

data class CardItemDTO(
    @KeepName
    val sortIndex: Int,

    @KeepName
    val type: CardItemType?,

    @KeepName
    val title: String?,

    @KeepName
    val payload: String?
) : Parcelable {

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<CardItemDTO> {
            override fun createFromParcel(parcel: Parcel) = CardItemDTO(
                parcel.readInt(),
                if (parcel.readInt() == 0) null else CardItemType.valueOf(parcel.readString()!!),
                parcel.readString(),
                parcel.readString()
            )

            override fun newArray(size: Int): Array<CardItemDTO?> = Array(size) { null }
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(sortIndex)
        // A 0/1 flag precedes the type, because a null enum can't be written by name;
        // createFromParcel reads the flag first and only then reads the name and resolves it with
        // valueOf.
        if (type == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeString(type.name)
        }
        dest.writeString(title)
        dest.writeString(payload)
    }
}
