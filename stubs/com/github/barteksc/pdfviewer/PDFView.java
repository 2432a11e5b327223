// Stand-in for the PDF viewer, whose served build needs Android-only native code (a renderer): it
// shows the name of the file it was given.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;

public class PDFView extends TextView {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void recycle() {
        setText(null);
    }

    public class Configurator {
        private final File mFile;

        Configurator(File file) {
            mFile = file;
        }

        public void load() {
            if (!mFile.isFile()) {
                throw new IllegalArgumentException("No PDF at " + mFile);
            }
            setText(mFile.getName());
        }
    }
}
