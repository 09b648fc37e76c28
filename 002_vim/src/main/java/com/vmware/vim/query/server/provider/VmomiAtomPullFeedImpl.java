package com.vmware.vim.query.server.provider;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * One Atom feed of a provider: the changes since a generation. The feed names its generation in
 * qs:generation; each entry names an object (its id), the change (qs:changekind create, modify or
 * delete), the generation of the change (the feed's if absent) and a link to the object's
 * document, relative to the provider's feed URI, which is fetched with the provider's client.
 */
public class VmomiAtomPullFeedImpl {
   static final String ATOM_NS = "http://www.w3.org/2005/Atom";
   static final String QS_NS = "urn:vmware:queryservice";

   public enum ChangeKind {
      create, modify, delete
   }

   public static class Entry {
      private final String _id;
      private final String _href;
      private final ChangeKind _changeKind;
      private final long _generation;

      public Entry(String id, String href, ChangeKind changeKind, long generation) {
         _id = id;
         _href = href;
         _changeKind = changeKind;
         _generation = generation;
      }

      public String getId() {
         return _id;
      }

      public String getHref() {
         return _href;
      }

      public ChangeKind getChangeKind() {
         return _changeKind;
      }

      public long getGeneration() {
         return _generation;
      }
   }

   private final HttpClient _client;
   private final ProviderConfiguration _config;
   private final boolean _createProperty;
   private final boolean _adHoc;
   private long _generation = -1;
   private final List<Entry> _entries = new ArrayList<Entry>();

   /**
    * @param createProperty whether the store records, per top-level property of a document, the
    *           generation of its last change (metadata pg-{ns}name)
    * @param adHoc true for a feed the provider makes up itself rather than pulls: applying it
    *           leaves the provider's generation as it is
    */
   public VmomiAtomPullFeedImpl(HttpClient client, ProviderConfiguration config,
         boolean createProperty, boolean adHoc) {
      _client = client;
      _config = config;
      _createProperty = createProperty;
      _adHoc = adHoc;
   }

   public void parse(InputStream in) throws XMLStreamException {
      XMLInputFactory factory = new WstxInputFactory();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      XMLStreamReader reader = factory.createXMLStreamReader(in);
      try {
         boolean inEntry = false;
         String id = null;
         String href = null;
         String kind = null;
         String generation = null;
         List<String[]> entries = new ArrayList<String[]>();
         while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
               String ns = reader.getNamespaceURI();
               String name = reader.getLocalName();
               if (ATOM_NS.equals(ns) && "entry".equals(name)) {
                  inEntry = true;
                  id = href = kind = generation = null;
               } else if (QS_NS.equals(ns) && "generation".equals(name)) {
                  if (inEntry) {
                     generation = reader.getElementText().trim();
                  } else {
                     _generation = Long.parseLong(reader.getElementText().trim());
                  }
               } else if (inEntry && QS_NS.equals(ns) && "changekind".equals(name)) {
                  kind = reader.getElementText().trim();
               } else if (inEntry && ATOM_NS.equals(ns) && "id".equals(name)) {
                  id = reader.getElementText().trim();
               } else if (inEntry && ATOM_NS.equals(ns) && "link".equals(name)) {
                  href = reader.getAttributeValue(null, "href");
               }
            } else if (event == XMLStreamConstants.END_ELEMENT && inEntry
                  && ATOM_NS.equals(reader.getNamespaceURI()) && "entry".equals(reader.getLocalName())) {
               inEntry = false;
               entries.add(new String[] {id, href, kind, generation});
            }
         }
         for (String[] e : entries) {
            _entries.add(new Entry(e[0], e[1], ChangeKind.valueOf(e[2]),
                  e[3] == null ? _generation : Long.parseLong(e[3])));
         }
      } finally {
         reader.close();
      }
   }

   /**
    * Fetches the document of an entry; the caller closes the stream.
    */
   public InputStream fetch(Entry entry) throws IOException {
      URI uri = _config.getProviderFeed().resolve(entry.getHref());
      HttpResponse response = _client.execute(new HttpGet(uri));
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
         EntityUtils.consume(response.getEntity());
         throw new IOException("GET " + uri + ": " + response.getStatusLine());
      }
      return response.getEntity().getContent();
   }

   public ProviderConfiguration getConfig() {
      return _config;
   }

   public long getGeneration() {
      return _generation;
   }

   public List<Entry> getEntries() {
      return _entries;
   }

   public boolean isCreateProperty() {
      return _createProperty;
   }

   public boolean isAdHoc() {
      return _adHoc;
   }
}
