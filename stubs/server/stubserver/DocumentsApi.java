/*
 * STAND-IN for the company's server (see StubServer): the FileManager/* endpoints (documents,
 * downloads, payslips, their files). Records come from stubs/server/data.json:
 * "DocumentCatalog" (the documents one can hold, by category code and document type id),
 * "Documents" (the crew member's documents, each with its "Attachments"), "Downloads",
 * "Payslips", and their files under Files/DOCUMENTS|DOWNLOADS|PAYSLIP/<ID> (a document's files are
 * named by its attachments' HiddenFileName). Saved documents and attachments are kept in memory and
 * come back in later fetches and downloads.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DocumentsApi {

    private static final List<String> MONTHS = Arrays.asList("January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December");

    private DocumentsApi() {
    }

    public static void register(StubServer s) {
        // {"EmpId", "DeviceId"} -> DocumentsEntity: the active documents, each with its
        // AttachmentDetails [{ATTACHMENT_ID, FileName, HiddenFileName, ModifiedOn}].
        s.route("FileManager/FetchMyDocumentsByTypePortal", call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            JSONArray rows = new JSONArray();
            JSONArray documents = s.data.getJSONArray("Documents");
            for (int i = 0; i < documents.length(); i++) {
                JSONObject document = documents.getJSONObject(i);
                if (document.getString("EmpId").equals(call.json.getString("EmpId")) && !document.getString("Active").equals("N")) {
                    rows.put(documentRow(s, document));
                }
            }
            return StubServer.ok("").put("DocumentsEntity", rows);
        });

        // {"OPR_TYPE": category code, "CATEGORY_ID": document type id} -> MasterList of documents
        // [{Id, Name, Code, IsRenewReq}].
        s.route("FileManager/GetDocByCategory", call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            JSONArray list = new JSONArray();
            JSONArray catalog = s.data.getJSONArray("DocumentCatalog");
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject entry = catalog.getJSONObject(i);
                if (entry.getString("Category").equals(call.json.optString("OPR_TYPE"))
                        && entry.getString("TypeId").equals(call.json.optString("CATEGORY_ID"))) {
                    list.put(new JSONObject().put("Id", entry.getInt("Id")).put("Name", entry.getString("Name"))
                            .put("Code", entry.getString("Code")).put("IsRenewReq", entry.getString("IsRenewReq")));
                }
            }
            return StubServer.ok("").put("MasterList", list);
        });

        // {"EmpId", "DeviceId", "Doc_Type": "DOWNLOADS" | "PAYSLIP", "Offset", "Rows"} ->
        // DownloadEntity: the downloads, or the page of payslips, newest first.
        s.route("FileManager/FetchDownloadsDetails", call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            String empId = call.json.getString("EmpId");
            if (call.json.optString("Doc_Type").equals("PAYSLIP")) {
                List<JSONObject> payslips = ownRows(s.data.getJSONArray("Payslips"), empId);
                payslips.sort((a, b) -> Integer.compare(period(b), period(a)));
                return StubServer.ok("").put("DownloadEntity", StubServer.page(new JSONArray(payslips), call.json));
            }
            return StubServer.ok("").put("DownloadEntity", new JSONArray(ownRows(s.data.getJSONArray("Downloads"), empId)));
        });

        // {"PageName", "DocumentId", "EmpId", "DeviceId"} -> FileName, FileUrl (base64) of the
        // record's first file ("" when it has none) and Files [{FileName, FileUrl}] with all of
        // them. Serves every page's files, "EXPENSE" included.
        s.route("FileManager/DownloadDocuments", call -> {
            if (!s.authorised(call.json)) return StubServer.signedOut();
            JSONArray files = s.files(call.json.optString("PageName"), call.json.optString("DocumentId"));
            JSONArray list = new JSONArray();
            for (int i = 0; i < files.length(); i++) {
                list.put(new JSONObject().put("FileName", files.getJSONObject(i).getString("FileName"))
                        .put("FileUrl", files.getJSONObject(i).getString("Content")));
            }
            JSONObject first = files.length() > 0 ? list.getJSONObject(0) : new JSONObject().put("FileName", "").put("FileUrl", "");
            return StubServer.ok("").put("FileName", first.getString("FileName")).put("FileUrl", first.getString("FileUrl"))
                    .put("Files", list);
        });

        // Multipart: the files, then EmpId, DeviceId, Id, OperationType, SubOperationType, DocType,
        // CountryId, DocumentId, DocumentNo, NationalDoc, ExpiryDate, IssueDate, IssuePlace,
        // Attachment, Remarks, Active, Option, DeletedIds. The app's delete sends the same parts:
        // OperationType "ARC", SubOperationType "Archive" or Option "ARC" archive the document; an
        // "UPD" with neither a sub-operation nor an option (which an edit always has, COURSE
        // aside) deletes it. Otherwise "INS" adds and "UPD" updates it, adding the files and
        // removing the attachments of DeletedIds.
        s.route("FileManager/SaveDocumentDetails", call -> {
            Multipart form = Multipart.parse(call.contentType, call.body);
            String empId = form.field("EmpId");
            if (!s.authorised(empId, form.field("DeviceId"))) return StubServer.signedOut();
            String operation = form.field("OperationType");
            String sub = form.field("SubOperationType");
            String option = form.field("Option");
            if (operation.equals("ARC") || sub.equals("Archive") || option.equals("ARC")) {
                return remove(s, empId, form.field("Id"), false);
            }
            if (operation.equals("UPD") && sub.isEmpty() && option.isEmpty() && !form.field("DocType").equals("COURSE")) {
                return remove(s, empId, form.field("Id"), true);
            }
            Map<String, String> fields = new HashMap<>();
            for (String key : new String[]{"Id", "DocType", "CountryId", "DocumentId", "DocumentNo", "NationalDoc",
                    "ExpiryDate", "IssueDate", "IssuePlace", "Remarks"}) {
                fields.put(key, form.field(key));
            }
            JSONObject reply = save(s, empId, operation, fields);
            if (!reply.getJSONObject("CommonEntity").getString("TransactionStatus").equals("Y")) return reply;
            JSONObject document = find(s, empId, reply.getJSONArray("GeneralResult").getJSONObject(0).getString("Id"));
            for (String attachmentId : form.field("DeletedIds").split(",")) {
                if (!attachmentId.trim().isEmpty()) removeAttachment(s, document, attachmentId.trim());
            }
            for (Multipart.Part file : form.files) {
                addAttachment(s, document, file.fileName, Base64.getEncoder().encodeToString(file.content));
            }
            return reply;
        });
    }

    private static List<JSONObject> ownRows(JSONArray rows, String empId) throws JSONException {
        List<JSONObject> own = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("EmpId").equals(empId)) own.add(rows.getJSONObject(i));
        }
        return own;
    }

    /** Year * 12 + month index, for sorting payslips. */
    private static int period(JSONObject payslip) {
        return payslip.optInt("Year") * 12 + MONTHS.indexOf(payslip.optString("Month"));
    }

    private static JSONObject find(StubServer s, String empId, String id) throws JSONException {
        JSONArray documents = s.data.getJSONArray("Documents");
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.getJSONObject(i);
            if (document.getString("ID").equals(id) && document.getString("EmpId").equals(empId)) return document;
        }
        return null;
    }

    private static JSONObject catalogEntry(StubServer s, String documentId) throws JSONException {
        JSONArray catalog = s.data.getJSONArray("DocumentCatalog");
        for (int i = 0; i < catalog.length(); i++) {
            if (catalog.getJSONObject(i).getString("Id").equals(documentId)) return catalog.getJSONObject(i);
        }
        return null;
    }

    /** The document as the app's Documents table holds it, with its attachments. */
    private static JSONObject documentRow(StubServer s, JSONObject document) throws JSONException {
        String country = "";
        JSONArray countries = s.data.getJSONObject("Master").getJSONArray("Country");
        for (int i = 0; i < countries.length(); i++) {
            if (countries.getJSONObject(i).getString("Id").equals(document.getString("CountryId"))) {
                country = countries.getJSONObject(i).getString("Name");
            }
        }
        JSONArray attachments = document.getJSONArray("Attachments");
        String attached = attachments.length() > 0 ? "Y" : "N";
        JSONObject row = new JSONObject();
        for (String key : new String[]{"ID", "DocId", "Doctype", "Name", "DocumentNo", "IssueDate", "ExpiryDate",
                "Attachment_Modified_On", "Verified_By", "Verified_By_Date", "National_Doc", "Remarks", "IssuePlace",
                "DocTypeId", "CountryId", "IsDirect", "Is_OnBoard"}) {
            row.put(key, document.getString(key));
        }
        return row.put("IsExpired", isExpired(document.getString("ExpiryDate")) ? "Y" : "N")
                .put("Flag", attached)
                .put("Attachment", attached)
                .put("Country", country)
                .put("AttachmentDetails", new JSONArray(attachments.toString()));
    }

    private static boolean isExpired(String expiryDate) {
        if (expiryDate.isEmpty()) return false;
        try {
            return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(expiryDate).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    private static String now() {
        return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /** Adds ("INS") or updates ("UPD") the document; the reply's GeneralResult holds its Id. */
    private static JSONObject save(StubServer s, String empId, String operation, Map<String, String> fields) throws JSONException {
        JSONObject entry = catalogEntry(s, fields.get("DocumentId"));
        if (entry == null) return StubServer.failed("Please select the document");
        JSONObject document;
        if (operation.equals("INS")) {
            int next = 0;
            JSONArray documents = s.data.getJSONArray("Documents");
            for (int i = 0; i < documents.length(); i++) next = Math.max(next, documents.getJSONObject(i).getInt("ID"));
            document = new JSONObject().put("ID", String.valueOf(next + 1)).put("EmpId", empId).put("Active", "Y")
                    .put("Is_OnBoard", "N").put("Attachment_Modified_On", "").put("Attachments", new JSONArray());
            documents.put(document);
        } else if (operation.equals("UPD")) {
            document = find(s, empId, fields.get("Id"));
            if (document == null) return StubServer.failed("No such document");
        } else {
            return StubServer.failed("Unknown operation " + operation);
        }
        document.put("DocId", fields.get("DocumentId"))
                .put("Doctype", fields.get("DocType"))
                .put("DocTypeId", entry.getString("TypeId"))
                .put("Name", entry.getString("Name"))
                .put("DocumentNo", fields.get("DocumentNo"))
                .put("IssueDate", fields.get("IssueDate"))
                .put("ExpiryDate", fields.get("ExpiryDate"))
                .put("CountryId", fields.get("CountryId"))
                .put("IssuePlace", fields.get("IssuePlace"))
                .put("National_Doc", fields.get("NationalDoc"))
                .put("Remarks", fields.get("Remarks"))
                // A changed document waits for the office to verify it again.
                .put("IsDirect", "N")
                .put("Verified_By", "")
                .put("Verified_By_Date", "");
        return StubServer.ok("Document saved successfully")
                .put("GeneralResult", new JSONArray().put(new JSONObject().put("Id", document.getString("ID"))));
    }

    /** Archives (hidden from fetches) or deletes (with its files) the document. */
    private static JSONObject remove(StubServer s, String empId, String id, boolean delete) throws JSONException {
        JSONObject document = find(s, empId, id);
        if (document == null) return StubServer.failed("No such document");
        if (!delete) {
            document.put("Active", "N");
            return StubServer.ok("Document archived successfully");
        }
        JSONArray documents = s.data.getJSONArray("Documents");
        for (int i = 0; i < documents.length(); i++) {
            if (documents.getJSONObject(i) == document) documents.remove(i);
        }
        s.data.getJSONObject("Files").getJSONObject("DOCUMENTS").remove(id);
        return StubServer.ok("Document deleted successfully");
    }

    private static void addAttachment(StubServer s, JSONObject document, String fileName, String base64) throws JSONException {
        int next = 0;
        JSONArray documents = s.data.getJSONArray("Documents");
        for (int i = 0; i < documents.length(); i++) {
            JSONArray attachments = documents.getJSONObject(i).getJSONArray("Attachments");
            for (int j = 0; j < attachments.length(); j++) next = Math.max(next, attachments.getJSONObject(j).getInt("ATTACHMENT_ID"));
        }
        String attachmentId = String.valueOf(next + 1);
        String hiddenName = attachmentId + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String modifiedOn = now();
        document.getJSONArray("Attachments").put(new JSONObject().put("ATTACHMENT_ID", attachmentId)
                .put("FileName", fileName).put("HiddenFileName", hiddenName).put("ModifiedOn", modifiedOn));
        document.put("Attachment_Modified_On", modifiedOn);
        s.files("DOCUMENTS", document.getString("ID")).put(new JSONObject().put("FileName", hiddenName).put("Content", base64));
    }

    private static void removeAttachment(StubServer s, JSONObject document, String attachmentId) throws JSONException {
        JSONArray attachments = document.getJSONArray("Attachments");
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            if (attachment.getString("ATTACHMENT_ID").equals(attachmentId)) {
                attachments.remove(i);
                JSONArray files = s.files("DOCUMENTS", document.getString("ID"));
                for (int j = files.length() - 1; j >= 0; j--) {
                    if (files.getJSONObject(j).getString("FileName").equals(attachment.getString("HiddenFileName"))) files.remove(j);
                }
                document.put("Attachment_Modified_On", now());
                return;
            }
        }
    }

    /** A multipart/form-data body: its text fields by name and its file parts. */
    static final class Multipart {
        static final class Part {
            String name;
            String fileName;
            byte[] content;
        }

        final Map<String, String> fields = new HashMap<>();
        final List<Part> files = new ArrayList<>();

        /** The text field's value, "" when it was not sent. */
        String field(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }

        static Multipart parse(String contentType, byte[] body) {
            Matcher boundaryMatch = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!boundaryMatch.find()) throw new IllegalArgumentException("Not a multipart body: " + contentType);
            // ISO-8859-1 maps each byte to one char, so file bytes survive the string handling.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundaryMatch.group(1);
            Multipart form = new Multipart();
            int start = text.indexOf(delimiter);
            while (start >= 0) {
                int partStart = start + delimiter.length();
                if (text.startsWith("--", partStart)) break;
                int end = text.indexOf("\r\n" + delimiter, partStart);
                if (end < 0) break;
                String part = text.substring(partStart + 2, end);
                int headerEnd = part.indexOf("\r\n\r\n");
                String headers = part.substring(0, headerEnd);
                Part p = new Part();
                p.content = part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\"").matcher(headers);
                Matcher fileName = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
                p.name = name.find() ? name.group(1) : "";
                if (fileName.find()) {
                    p.fileName = new String(fileName.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    form.files.add(p);
                } else {
                    form.fields.put(p.name, new String(p.content, StandardCharsets.UTF_8));
                }
                start = end + 2;
            }
            return form;
        }
    }
}
