/*
 * Declares the Retrofit call that uploads a document's files and fields in one multipart POST to
 * FileManager/SaveDocumentDetails, relative to the Retrofit base URL, and reads the reply into
 * SaveDocumentResponseObj. Each field goes as its own named part, and the files array adds one
 * part per element, each carrying its own name.
 */
package helper;

import com.melnelio.rio.seafarerportalandroid.SaveDocumentResponseObj;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The multipart document save: the new files, then the document's fields in this order.
 */
public interface SaveDocumentApiInterface {

    /**
     * Parameters are positional, so callers must pass them in the declared order; swapping two
     * RequestBody arguments sends each under the other's name without a compile error. Fields are
     * RequestBody rather than String, because a String part would go through the Gson converter
     * and arrive JSON-quoted.
     */
    @Multipart
    @POST("FileManager/SaveDocumentDetails")
    Call<SaveDocumentResponseObj> saveDocument(@Part MultipartBody.Part[] files,
                                               @Part("EmpId") RequestBody empId,
                                               @Part("DeviceId") RequestBody deviceId,
                                               @Part("Id") RequestBody id,
                                               @Part("OperationType") RequestBody operationType,
                                               @Part("SubOperationType") RequestBody subOperationType,
                                               @Part("DocType") RequestBody docType,
                                               @Part("CountryId") RequestBody countryId,
                                               @Part("DocumentId") RequestBody documentId,
                                               @Part("DocumentNo") RequestBody documentNo,
                                               @Part("NationalDoc") RequestBody nationalDoc,
                                               @Part("ExpiryDate") RequestBody expiryDate,
                                               @Part("IssueDate") RequestBody issueDate,
                                               @Part("IssuePlace") RequestBody issuePlace,
                                               @Part("Attachment") RequestBody attachment,
                                               @Part("Remarks") RequestBody remarks,
                                               @Part("Active") RequestBody active,
                                               @Part("Option") RequestBody option,
                                               @Part("DeletedIds") RequestBody deletedIds);
}
