/*
 * Template for transformers that write XML through an MXSerializer. transform creates the
 * serializer, runs init, and lets the preprocess hook supply an intermediate stream; transformXml
 * then writes, the serializer is flushed, postprocess runs, and cleanup runs in every case. When
 * preprocess returns a stream, the XML lands there and postprocess has to move it into out; when
 * it returns null, the XML goes straight to out.
 */
package de.dorlevex.web.server.transform;

import de.dorlevex.xml.data.result.MultipleresultType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.xmlpull.mxp1_serializer.MXSerializer;

abstract class BasicXmlTransformer extends AbstractXmlTransformer implements Transformer {

    protected BasicXmlTransformer() {
    }

    protected OutputStream preprocess(MXSerializer serializer) throws IOException {
        return null;
    }

    protected void postprocess(OutputStream processed, OutputStream out) throws IOException {
    }

    protected void cleanup() throws IOException {
    }

    @Override
    public final void transform(MultipleresultType result, Locale locale, String folder, OutputStream out) throws IOException {
        try {
            MXSerializer serializer = new MXSerializer();
            init(serializer, result);
            OutputStream processingOut = preprocess(serializer);
            if(processingOut == null)
                processingOut = out;

            serializer.setOutput(processingOut, getEncoding());
            transformXml(result, locale);
            serializer.flush();

            postprocess(processingOut, out);
            out.flush();
        } catch(Throwable e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } finally {
            cleanup();
        }
    }
    
    protected String getEncoding() {
        return Constants.ENCODING;
    }

    protected abstract void transformXml(MultipleresultType result, Locale locale) throws IOException;
}
