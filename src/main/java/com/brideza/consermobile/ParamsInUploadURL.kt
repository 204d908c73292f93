/*
 * Gson-mapped form fields for an S3-style presigned POST upload, binding JSON keys such as
 * x-amz-signature to properties.
 */
package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

class ParamsInUploadURL {

    @SerializedName("key")
    var key: String? = null

    @SerializedName("acl")
    var ACL: String? = null

    @SerializedName("success_action_status")
    var successActionStatus: String? = null

    @SerializedName("policy")
    var policy: String? = null

    /**
     * Binds x-amz-algorithm to the property spelled algorighm, and the annotation keeps that key
     * if the property is renamed.
     */
    @SerializedName("x-amz-algorithm")
    var algorighm: String? = null

    @SerializedName("x-amz-credential")
    var credential: String? = null

    @SerializedName("x-amz-date")
    var date: String? = null

    @SerializedName("x-amz-signature")
    var signature: String? = null
}
