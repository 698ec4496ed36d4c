/*
 * Builds one row per ExpenseAttachmentModel and chooses a preview by the model's doctype. PDFs get
 * their first page rendered to a bitmap by getbitmap, images load from their file path, and DOC,
 * EXL and other types show a fixed icon in a second image view. A tap on the delete icon reports
 * the attachment id and position, and a tap on either preview reports the whole model. Both go
 * through the OnClickListener given to setRowClickListener, which must be set before any row is
 * tapped. The isApproved code given to the constructor hides the delete icon for approved and
 * rejected claims.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ExpenseAttachmentAdapter extends BaseAdapter {

    private List<ExpenseAttachmentModel> listItems;
    private Context context;
    private OnClickListener onClickListener;
    private String isApproved;

    /**
     * onItemClicked comes from the delete icon, onImageViewClicked from either the preview image
     * or the document icon.
     */
    public interface OnClickListener {
        void onItemClicked(Integer id, int position);
        void onImageViewClicked(ExpenseAttachmentModel expenseAttachmentModel);
    }

    /**
     * Created fresh in each getView call and never stored on the view, so it holds references but
     * does no caching.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView imgView, imgDelete, generalDocView;

        public ViewHolder(View view) {
            super(view);
            imgView = view.findViewById(R.id.imgView);
            imgDelete = view.findViewById(R.id.imgDelete);
            generalDocView = view.findViewById(R.id.generalDocView);
        }
    }

    public ExpenseAttachmentAdapter(Context context, List<ExpenseAttachmentModel> listItems, String isApproved) {
        this.context = context;
        this.listItems = listItems;
        this.isApproved = isApproved;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(final int position, View convertView, ViewGroup parent) {

        // convertView is ignored and a new row is inflated on every call, so nothing carries over
        // from a recycled row.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.expense_claim_attachment_row, null);

        final ViewHolder holder = new ViewHolder(rowView);

        holder.generalDocView = rowView.findViewById(R.id.generalDocView);
        holder.imgView = rowView.findViewById(R.id.imgView);
        holder.imgDelete = rowView.findViewById(R.id.imgDelete);

        String fileUrl = listItems.get(position).getFileUrl();
        String doctype = listItems.get(position).getDoctype();
        // With a null fileUrl neither view gets an image and generalDocView keeps its layout
        // visibility; doctype must be non-null whenever fileUrl is, or equals throws.
        if (fileUrl != null) {
            if (doctype.equals("PDF")) {
                Glide.with(context).load(getbitmap(Uri.fromFile(new File(fileUrl)), holder.itemView.getContext())).fitCenter().into(holder.imgView);
                holder.generalDocView.setVisibility(View.GONE);
            } else if (doctype.equals("DOC")) {
                Glide.with(context).load(R.drawable.word_icon).fitCenter().into(holder.generalDocView);
                holder.generalDocView.setVisibility(View.VISIBLE);
            } else if (doctype.equals("EXL")) {
                Glide.with(context).load(R.drawable.excel_icon).fitCenter().into(holder.generalDocView);
                holder.generalDocView.setVisibility(View.VISIBLE);
            } else if (doctype.equals("IMG")) {
                Glide.with(context).load(fileUrl).centerCrop().into(holder.imgView);
                holder.generalDocView.setVisibility(View.GONE);
            } else {
                // Any doctype other than the four checked, including lowercase forms since equals
                // is case-sensitive, shows the generic file icon.
                Glide.with(context).load(R.drawable.file_icon).fitCenter().into(holder.generalDocView);
                holder.generalDocView.setVisibility(View.VISIBLE);
            }
        }

        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onItemClicked(listItems.get(position).getId(), position);
            }
        });

        holder.imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onImageViewClicked(listItems.get(position));
            }
        });

        holder.generalDocView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onImageViewClicked(listItems.get(position));
            }
        });

        // Pending ("N") or any other value keeps the delete icon visible, and a null isApproved
        // throws NullPointerException.
        if (isApproved.equals(ExpenseContract.Expense.STATUS_APPROVED) ||
                isApproved.equals(ExpenseContract.Expense.STATUS_REJECTED)) {
            holder.imgDelete.setVisibility(View.GONE);
        } else {
            holder.imgDelete.setVisibility(View.VISIBLE);
        }

        return rowView;

    }

    /**
     * Click handlers read this field at tap time, so replacing it also changes what rows already
     * on screen report to.
     */
    public void setRowClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    // Renders the first page of a PDF into a bitmap; returns null on failure
    Bitmap getbitmap(Uri uri, Context context) {
        // Renders page 0 at one pixel per PDF point into an ARGB_8888 bitmap, so a 612x792 point
        // page gives a 612x792 bitmap of about 1.9 MB.
        PdfiumCore pdfiumCore = new PdfiumCore(context);
        Bitmap bitmap = null;
        ParcelFileDescriptor fd = null;
        PdfDocument pdfDocument = null;
        try {
            // Any exception leaves bitmap null; the document, or only the descriptor when no
            // document was made, is closed in the finally block.
            fd = context.getContentResolver().openFileDescriptor(uri, "r");
            pdfDocument = pdfiumCore.newDocument(fd);

            // The page must be opened before the size and render calls, which work on a page the
            // document has opened.
            pdfiumCore.openPage(pdfDocument, 0);

            int width = pdfiumCore.getPageWidthPoint(pdfDocument, 0);
            int height = pdfiumCore.getPageHeightPoint(pdfDocument, 0);

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, width, height);

        } catch (Exception e) {
        } finally {
            // closeDocument also closes the descriptor the document was built from, so fd needs
            // its own close only when no document exists.
            if (pdfDocument != null)
                pdfiumCore.closeDocument(pdfDocument);
            else if (fd != null)
                try { fd.close(); } catch (IOException e) {}
        }
        return bitmap;
    }
}
