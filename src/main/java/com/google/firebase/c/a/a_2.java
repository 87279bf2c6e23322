/*
 * Firebase exception type that carries only a non-null message, handed unchanged to the
 * FirebaseException constructor.
 */
package com.google.firebase.c.a;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Hide;
import com.google.firebase.FirebaseException;

@Hide
@KeepForSdk
public class a_2 extends FirebaseException {
    public a_2(@NonNull String str) {
        super(str);
    }
}
