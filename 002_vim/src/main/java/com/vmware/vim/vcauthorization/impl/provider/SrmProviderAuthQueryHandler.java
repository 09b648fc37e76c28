/*
 * Serves authorization data for the SRM provider by running XQuery against the query-service store
 * and turning the results into auth-cache updates. The store and registry must be supplied through
 * the setters before init, which compiles the prepared queries and registers the handler under
 * "SRM". loadCache runs the bulk updates query over the provider's library, and the change
 * listener runs the single-document query for each created or edited document. Both paths feed
 * parseUpdate, which builds updates with URL-encoded ids and attaches parentless objects to the
 * root. Permission lookups are handed to FetchPermissions.VPX_SRM.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.dataservices.ssoauthentication.SsoPrincipalFactory;
import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.query.server.store.PreparedQuery;
import com.vmware.vim.query.server.store.QueryResultIterator;
import com.vmware.vim.query.server.store.SessionPool;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.exception.QueryException;
import com.vmware.vim.query.server.store.exception.StoreException;
import com.vmware.vim.query.server.store.impl.QueryPerfLogger;
import com.vmware.vim.vcauthorization.impl.Permission;
import com.minetra.dom.interfaces.MinetraAttrIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SrmProviderAuthQueryHandler implements AuthQueryHandlerRegistry.ProviderAuthQueryHandler
{
   /**
    * Name of the external XQuery variable for the document path, also used as the key in
    * getVarMap.
    */
   private static final String DOC_PATH = "docPath";

   /**
    * Name of the external XQuery variable for the generation threshold; only documents with a
    * later generation count as changed.
    */
   private static final String GENERATION = "generation";

   static final Log _log =
      LogFactory.getLog(SrmProviderAuthQueryHandler.class);

   /**
    * Returns the qs:id attribute of every DrServiceInstance element in the queried library;
    * fetchRoot uses only the first value.
    */
   private static final String FETCH_ROOT =
          "declare namespace qs=\"urn:vmware:queryservice\"; " +
          "declare namespace xlink=\"http://www.w3.org/1999/xlink\"; " +
          "declare namespace drs=\"urn:dr0\"; " +
          "data(//drs:DrServiceInstance/@qs:id)";

   /**
    * For each document newer than $gen, emits a permissionChanged element carrying the document
    * uri if its permission property group changed after $gen; otherwise it emits nothing.
    */
   private static final String HAS_PERMISSION_CHANGED =
      "declare namespace qs='urn:vmware:queryservice'; declare variable $generation external;" +
      "\nlet $gen := xs:integer($generation)\n" +
      "for $doc in doc('.')[minetra:metadata(., 'generation') > $gen]\n" +
      "return\n" +
      "if (minetra:metadata($doc, 'pg-{urn:dr0}permission') > $gen) then\n" +
      "<permissionChanged qs:id='{minetra:metadata($doc, 'uri')}'>\n" +
      "</permissionChanged>\n" +
      "else ()";

   /**
    * Shared prologue: getParent returns the parentEntity xlink:href attribute, and isInvalidated
    * returns the entity only if its parentEntity property group changed after $gen. It ends on a
    * let clause so that a FLWOR body can follow.
    */
   private static final String GET_UPDATES_PREFIX =
      "declare namespace qs='urn:vmware:queryservice';\n" +
      "declare namespace srm='urn:dr0';\n" +
      "declare namespace xlink='http://www.w3.org/1999/xlink';\n" +
      "declare variable $generation external;\n" +
      "declare variable $docPath external;\n" +
      "declare function local:getParent($doc) \n" +
      "{\n" +
      "let $default := $doc/srm:parentEntity/@xlink:href\n" +
      "return $default\n" +
      "};\n" +
      "declare function local:isInvalidated($entity, $gen) {\n" +
      "let $ret :=\n" +
      "if ($entity[minetra:metadata(., 'pg-{urn:dr0}parentEntity') > $gen]) then\n" +
      "$entity\n" +
      "else ()\n" +
      "return $ret\n" +
      "};\n" +
      "let $gen := xs:integer($generation)\n";

   /**
    * The deleted test runs before created, and created before edited, so each document yields at
    * most one element. For example, with $gen 5, a document created at 7 and deleted at 9 yields
    * only deleted, whose qs:id is the document uri.
    */
   private static final String GET_UPDATES =
      GET_UPDATES_PREFIX +
      "for $doc in doc('.')[minetra:metadata(., 'generation') > $gen]\n" +
      "let $entity := $doc/*\n" +
      "return\n" +
      "if ($entity[minetra:metadata($doc, 'deleted') > $gen]) then\n" +
      "<deleted qs:id='{$entity/minetra:metadata($doc, 'uri')}'>\n" +
      "</deleted>\n" +
      "else if ($entity[minetra:metadata($doc, 'created') > $gen]) then\n" +
      "<created>\n" +
      "{$entity/@qs:id}\n" +
      "<parent>{local:getParent($entity)}</parent>\n" +
      "</created>\n" +
      "else if (local:isInvalidated($doc, $gen)) then\n" +
      "<edited>\n" +
      "{$entity/@qs:id}\n" +
      "<parent>{local:getParent($entity)}</parent>\n" +
      "</edited>\n" +
      "else ()\n";

   // builds a "created" update for the single document at $docPath
   private static final String GET_UPDATE_FOR_SINGLE_DOCUMENT =
              GET_UPDATES_PREFIX +
              "let $doc := doc($docPath)" +
              "let $entity := $doc/*\n" +
              "return\n" +
              "<created>\n" +
              "{$entity/@qs:id}\n" +
              "<parent>{local:getParent($entity)}</parent>\n" +
              "</created>\n";

   /**
    * These are the child element names parseUpdate recognizes; the queries here emit only parent.
    */
   private static final String UPDATE_PARENT = "parent";
   private static final String UPDATE_ROOT_ELEM_NS = "rootElemNamespace";
   private static final String UPDATE_ROOT_ELEM_LOCAL = "rootElemLocalName";

   /**
    * Handles filled in by init; each stays null until init runs.
    */
   protected PreparedQuery _permissionChangedQuery;
   protected PreparedQuery _getAllUpdatesQuery;
   protected PreparedQuery _getSingleUpdateQuery;
   protected PreparedQuery _fetchRootQuery;
   protected PreparedQuery _getlUpdateForSingleDocumentQuery;
   protected PreparedQuery _getPermissionsForSingleDocumentQuery;
   protected Store _store;
   protected SessionPool _sessionPool;
   protected SsoPrincipalFactory _ssoPrincipalFactory;
   protected AuthQueryHandlerRegistry _authQueryHandlerRegistry;

   /**
    * A single factory instance; each listener it creates is bound to the one provider
    * configuration passed in.
    */
   protected final AuthQueryHandlerRegistry.ChangeListenerFactory _changeListenerFactory =
      new AuthQueryHandlerRegistry.ChangeListenerFactory()
      {
         @Override
         public AuthQueryHandlerRegistry.ChangeListener newChangeListener(Store store, final ProviderConfiguration config)
         {
            return new AbstractChangeListener(config.getProviderUuid(), config.getProduct())
            {
               @Override
               protected InMemoryAuthCache.Update internalGetEditedUpdate(MinetraDocumentIf doc, String root)
               {
                  // Edited and created documents get the same result, because the single-document
                  // query always wraps its output in a created element.
                  return getUpdateInternal(config, doc, root);
               }

               @Override
               protected InMemoryAuthCache.Update internalGetCreateUpdate(MinetraDocumentIf doc, String root)
               {
                  return getUpdateInternal(config, doc, root);
               }

               private InMemoryAuthCache.Update getUpdateInternal(
                  final ProviderConfiguration config, MinetraDocumentIf doc, String root)
               {
                  // The query is compiled against this document, with generation bound to 0 and
                  // docPath to the document's own full path, so doc($docPath) resolves to it.
                  MinetraXQueryQueryIf query = _getlUpdateForSingleDocumentQuery.getCompiledQuery().createQuery(doc);
                  query.setVariable(GENERATION, "0");
                  query.setVariable(DOC_PATH, doc.getFullPath());

                  Iterator<? extends MinetraXQueryValueIf> iter = query.execute();
                  InMemoryAuthCache.Update update = null;
                  // An empty result leaves update null, and null is returned.
                  if (iter.hasNext())
                  {
                     update = parseUpdate(iter.next(), config.getProviderUuid(), root);
                  }
                  return update;
               }

               @Override
               protected boolean isInvalidated(MinetraDocumentIf doc, long generation)
               {
                  // Tests the same parentEntity property group that the XQuery isInvalidated
                  // function checks.
                  return isPropertyChanged(generation, "pg-{urn:dr0}parentEntity", doc.getMetadata());
               }

               @Override
               public String ifRootDocGetId(MinetraDocumentIf doc)
               {
                  // A missing document, DrServiceInstance element or qs:id attribute each yields
                  // null instead of an exception.
                  if (doc == null)
                  {
                     return null;
                  }
                  MinetraElementIf serviceInstance = doc.getFirstChildElementByNameNS(
                                              "DrServiceInstance", "urn:dr0");
                  if (serviceInstance == null)
                  {
                     return null;
                  }
                  MinetraAttrIf id = serviceInstance.getAttributeNodeNS("urn:vmware:queryservice", "id");
                  if (id == null)
                  {
                     return null;
                  }
                  String textContent = id.getTextContent();
                  String result = null;
                  try
                  {
                     // Uses the same UTF-8 URL encoding as fetchRoot and getId, so this id matches
                     // the ids stored in updates.
                     result = URLEncoder.encode(textContent, "UTF-8");
                  }
                  catch (UnsupportedEncodingException e)
                  {
                     // log the error and return null
                        _log.warn("Invalid root content " + textContent +
                                 " for provider "
                                 + config.getProviderUuid() + " for SRM product " );
                  }
                  // Null if the encoding failed.
                  return result;
               }
            };
         }
      };

   public void init() throws QueryException, StoreException
   {
      // Each query is compiled once here; a QueryException or StoreException stops the remaining
      // steps.
      _getAllUpdatesQuery = _store.createPreparedQuery(GET_UPDATES, "SRM_GET_UPDATES");
      _permissionChangedQuery = _store.createPreparedQuery(HAS_PERMISSION_CHANGED,
         "SRM_HAS_PERMISSION_CHANGED");
      _authQueryHandlerRegistry.registerProviderQueryHandler("SRM", this);
      _fetchRootQuery = _store.createPreparedQuery(FETCH_ROOT, "SRM_FETCH_ROOT");
      _getlUpdateForSingleDocumentQuery =              _store.createPreparedQuery(
                 GET_UPDATE_FOR_SINGLE_DOCUMENT, "GET_UPDATE_FOR_SINGLE_DOCUMENT");
      // Selects every drs:permission element; getPermissions passes it to FetchPermissions.
      _getPermissionsForSingleDocumentQuery = _store.createPreparedQuery(
                 "declare namespace drs=\"urn:dr0\";\n //drs:permission", "XQUERY_PERMISSIONS_SRM");
   }

   public void setStore(Store store)
   {
      _store = store;
   }

   public void setSessionPool(SessionPool pool)
   {
      _sessionPool = pool;
   }

   public void setSsoPrincipalFactory(SsoPrincipalFactory ssoPrincipalFactory)
   {
      _ssoPrincipalFactory = ssoPrincipalFactory;
   }

   public void setAuthQueryHandlerRegistry(AuthQueryHandlerRegistry authQueryHandlerRegistry)
   {
      _authQueryHandlerRegistry = authQueryHandlerRegistry;
   }

   /**
    * Returns the URL-encoded id of the provider's root object, or null if it is not found.
    * @param info - provider info of the provider whose root needs to be fetched
    */
   @Override
   public String fetchRoot(ProviderInfo info) throws QueryException, StoreException
   {
       // Runs over the provider's library path with no variables, using the store's provider pool.
       QueryResultIterator iter = _store.query(
               _fetchRootQuery, null, info.getLibraryPath(), null, _store.getProviderPool());
       try
       {
          // An empty result means the library holds no DrServiceInstance with an id.
          if (!iter.hasNext())
          {
             if (_log.isDebugEnabled())
             {
                 _log.debug("Root object not found");
             }
             return null;
          }

          // Only the first id is returned; any further matches are ignored.
          return URLEncoder.encode(iter.next().asString(), "UTF-8");
       }
       catch (UnsupportedEncodingException e)
       {
           // Java always supports UTF-8, so this branch is not expected to run.
           throw new IllegalStateException(e);
       }
       finally
       {
          // The close is in finally so the iterator is released on return and on exceptions.
          iter.close();
       }
   }

   /**
    * For example, product "SRM" and uuid "abc" give "/SRM/abc".
    */
   private String getLibPath(ProviderConfiguration config)
   {
      return "/" + config.getProduct() + "/" + config.getProviderUuid();
   }

   /**
    * Both variables are always bound because the queries declare both as external; a null path
    * becomes the empty string. For example, getVarMap(5, null) gives generation "5" and docPath
    * "".
    */
   private Map<String, String> getVarMap(long gen, String docPath)
   {
      Map<String, String> result = new HashMap<String, String>();
      result.put(GENERATION, Long.toString(gen));
      if(docPath != null)
      {
         result.put(DOC_PATH, docPath);
      }
      else
      {
         result.put(DOC_PATH, "");
      }
      return result;
   }

   @Override
   public List<Permission> getPermissions(Store store, String product,
      String libPath) throws AuthorizationException
   {
      // Uses the permission query compiled in init.
      return FetchPermissions.VPX_SRM.getPermissions(_getPermissionsForSingleDocumentQuery,
         _ssoPrincipalFactory, store, product, libPath);
   }

   /**
    * The result element's name (deleted, created or edited) becomes the update type, its own id
    * becomes the object id, and the id of a child parent element becomes the parent.
    */
   private InMemoryAuthCache.Update parseUpdate(MinetraXQueryValueIf value, String providerUuid, String root)
   {
      InMemoryAuthCache.Update update = new InMemoryAuthCache.Update();
      MinetraNodeIf node = value.asNode();
      String type = node.getNodeName();
      update._type = type;
      InMemoryAuthCache.AuthInfo info = new InMemoryAuthCache.AuthInfo();
      info._id = getId(node);
      info._providerUuid = providerUuid;
      info._product = "SRM";
      MinetraNodeListIf fields = node.getChildNodes();
      // Children with other names, including text nodes, are skipped.
      for (int j = 0; j < fields.getLength(); j++)
      {
         MinetraNodeIf field = fields.item(j);
         String nodename = field.getNodeName();
         if (nodename.equals(UPDATE_PARENT))
         {
            info._parent = getId(field);
         }
         else if (nodename.equals(UPDATE_ROOT_ELEM_NS))
         {
            info._rootElemNamespace = field.getTextContent();
         }
         else if (nodename.equals(UPDATE_ROOT_ELEM_LOCAL))
         {
            info._rootElemLocalName = field.getTextContent();
         }
      }
      // A non-root object without a parent is attached to the root. For example, with root "r", id
      // "x" and no parent element, the parent becomes "r"; the root itself keeps a null parent.
      if (info._parent == null && !(info._id.equals(root)) )
      {
         info._parent = root;
      }
      // Here the resolved id is always the same as the id.
      info._resolvedId = info._id;
      update._info = info;

      if (_log.isDebugEnabled())
      {
         _log.debug("Updating auth cache: " + update);
      }
      return update;
   }

   private String getId(MinetraNodeIf node)
   {
      // qs:id is checked first; a parent element carries only the copied xlink:href, so its id
      // comes from the fallback.
      MinetraNamedNodeMapIf attrs = node.getAttributes();
      MinetraNodeIf id = attrs.getNamedItemNS("urn:vmware:queryservice", "id");
      if (id == null)
      {
         id = attrs.getNamedItemNS("http://www.w3.org/1999/xlink", "href");
      }
      if (id == null)
         return null;
      try
      {
         // The value is URL-encoded in UTF-8 so it matches the form of the root id.
         return URLEncoder.encode(id.getTextContent(), "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         _log.info("could not pull ID from " + id.getTextContent(), e);
         return null;
      }
   }

   @Override
   public AuthQueryHandlerRegistry.ChangeListenerFactory getChangeListenerFactory()
   {
      // Returns the same factory instance on every call.
      return _changeListenerFactory;
   }

   @Override
   public List<Permission> getPermissionFromDoc(MinetraDocumentIf doc)
   {
      // Reads permissions straight from the given document, with product "SRM".
      return FetchPermissions.VPX_SRM.getPermissionFromDoc(doc, "SRM");
   }

   @Override
   public void loadCache(ProviderConfiguration config, long generation, String root,
     AuthQueryHandlerRegistry.ProcessUpdateFunction processUpdate) throws QueryException, StoreException
   {
      // The library path has the form /product/uuid.
      String libPath = getLibPath(config);
      // docPath is null, which getVarMap turns into the empty string; GET_UPDATES declares the
      // variable but does not read it.
      QueryResultIterator iter = _store.query(_getAllUpdatesQuery, getVarMap(generation, null),
              libPath, null, _store.getProviderPool());

      int totalItems = 0;
      try
      {
         while (iter.hasNext())
         {
            MinetraXQueryValueIf value = iter.next();
            InMemoryAuthCache.Update update = parseUpdate(value, config.getProviderUuid(), root);
            // Updates are passed on one at a time, in result order.
            processUpdate.process(update);
            ++totalItems;
         }
      }
      finally
      {
         iter.close();
         // The count is logged even if iteration fails partway, so it shows how many updates were
         // processed.
         if(QueryPerfLogger.getLog().isInfoEnabled())
         {
            QueryPerfLogger.getLog().info("Total objects loaded for SRM provider " +
             config.getProviderUuid() + " are " + totalItems);
         }
      }
   }
}
