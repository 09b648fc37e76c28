/*
 * Builds the XQuery text used by the authorization cache by filling string templates with clauses
 * taken from an AuthorizationConfig. getComposedQueries creates a ComposedQueries holder and calls
 * composeAuthQueries. That method turns each hierarchy's parent and alt-parent properties into
 * bodies for getParent, getAltParent and isInvalidated, and takes the resolve function from
 * composeResolveFunction. The finished functions are then substituted into the change-set,
 * single-document and by-id templates. The Permissions constants are fixed queries that
 * composition never touches.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.vcauthorization.impl.provider.exception.QueryCompositionException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Queries {

   /**
    * Used only for debug output of the generated resolve clauses.
    */
   private static final Log _log = LogFactory.getLog(Queries.class);

   /**
    * Prefix for XQuery variable names; appending a counter gives $prop1, $prop2 and so on.
    */
   private static final String PROP_LITERAL_BASE = "$prop";
   
   /**
    * Namespace prefix that metadataFormat maps to VIM25_NAMESPACE, giving keys such as
    * "pg-{urn:vim25}parent".
    */
   private static final String PROP_VIM25 = "vim25";
   private static final String VIM25_NAMESPACE = "{urn:vim25}";
   
   
   /**
    * Prolog placed at the front of every composed query, so the templates can use the qs, vim25
    * and xlink prefixes without declaring them again.
    */
   private static final String QUERY_PREFIXES =
      "declare namespace qs=\"urn:vmware:queryservice\";\n"
    + "declare namespace vim25=\"urn:vim25\";\n"
    + "declare namespace xlink=\"http://www.w3.org/1999/xlink\";\n";
   
   
   /**
    * Holds only static template constants; the composing methods read them through the class name,
    * so no instance is ever created.
    */
   private class AuthObject {  
    
    /**
     * In this template, %1$s is a chain of document-type tests, each ending in "else", that the
     * following own-id line closes; this branch applies only when no parent document is found.
     * %2$s holds override clauses, each starting "else if". They extend the outer if, so they
     * apply only to entities that have a parent, and the final else resolves to the entity's own
     * id. With both slots empty, every entity resolves to its own qs:id.
     */
    private static final String XQUERY_RESOLVE_FN =
      "declare function local:resolve($entityDoc) {\n"  
    + "         let $docParent := /*[@qs:id=$entityDoc/vim25:parent/@xlink:href]\n"  
    + "         let $docType := node-name($entityDoc)\n"  
    + "         return if (fn:empty($docParent)) then\n"  
    + "%1$s"  
    + "                    $entityDoc/@qs:id\n"  
    + "%2$s\n"  
    + "                else\n"  
    + "                   $entityDoc/@qs:id\n"  
    + "};";  
  
    /**
     * The complex-type clause: when the root element name equals %1$s, the entity resolves to the
     * query path placed at %2$s.
     */
    private static final String RESOLVE_DOCTYPE_STRING =  
      "                   if ($docType = xs:QName(\"%1$s\")) then\n"  
    + "%2$s\n"  
    + "                   else\n";            
  
    private static final String RESOLVE_DOCTYPE_QPATH_STRING =  
      "                      %1$s\n";  
  
    private static final String RESOLVE_PARENTTYPE_STRING =  
      "                else if ($docParent[node-name(.) = xs:QName(\"%1$s\")]) then\n" +  
      "%2$s\n";
    
    private static final String RESOLVE_PARENTTYPE_PROPSTRING =  
        "                   $entityDoc/%1$s";   
  
    /**
     * The inner test is needed because a parent-type match alone would catch every child type;
     * other children of that parent fall back to their own id.
     */
    private static final String RESOLVE_PARENTTYPE_WITH_ISTYPE_STRING =  
        "                      if ($entityDoc[node-name(.) = xs:QName(\"%1$s\")]) then\n" +   
        "                         $entityDoc/%2$s\n" +   
        "                      else $entityDoc/@qs:id";  
                       
    /**
     * The property-based clause fires only for elements of type %1$s whose %2$s path is non-empty,
     * and then resolves to the %3$s path.
     */
    private static final String RESOLVE_PROPERTY_STRING =  
        "                else if ($entityDoc[node-name(.) = xs:QName(\"%1$s\")]/%2$s) then\n" +   
        "                   $entityDoc/%3$s";  
                       
    /**
     * %1$s binds one variable per configured property, and %2$s tests them in configuration order.
     * The first non-empty one wins; otherwise the function falls back to vim25:parent, then
     * vim25:resourcePool, and returns the empty sequence if neither exists.
     */
    private static final String XQUERY_GET_PARENT_FN =
      "declare function local:getParent($doc) {\n"
    + "   \n"
    + "       let $default := $doc/vim25:parent/@xlink:href\n"
    + "%1$s"
    + "        let $parent :=  \n"
    + "%2$s"
    + "           if ($default) then\n"
    + "              $default\n"
    + "           else $doc/vim25:resourcePool/@xlink:href\n"
    + "        return if ($parent) then\n"
    + "                 $parent\n"
    + "              else ()\n"
    + "   \n"
    + "};";
    
    /**
     * The element-name filter leaves $propN empty for documents of other types, so their test in
     * the %2$s chain fails and evaluation falls through to the next clause.
     */
    private static final String XQUERY_PC_OVERRIDES_1 =
      "        let %1$s := $doc[node-name(.) = xs:QName(\"%2$s\")]/%3$s\n";
   
    /**
     * %1$s is both tested and returned, and the trailing "else " hands off to the next clause or
     * to the default.
     */
    private static final String XQUERY_PC_OVERRIDES_2 =
      "           if (%1$s) then\n"
    + "              %1$s\n"
    + "           else ";
    
    /**
     * Same layout as getParent, but the only fallback is vim25:parent; resourcePool is not
     * consulted.
     */
    private static final String XQUERY_GET_ALT_PARENT_FN =
      "declare function local:getAltParent($doc) { \n"
    + "   \n"
    + "%1$s"
    + "        let $parent :=   \n"
    + "%2$s"
    + "           $doc/vim25:parent/@xlink:href\n"
    + "        return if ($parent) then \n"
    + "                 $parent \n"
    + "              else () \n"
    + "   \n"
    + "};";
    
    /**
     * %1$s is a metadata key from metadataFormat. The leading "else if" chains this clause after
     * the fixed parent check in isInvalidated.
     */
    private static final String XQUERY_INVALIDATE_CLAUSE =
      "             else if  ($entity[minetra:metadata(., \"%1$s\") > $gen]) then\n"
    + "                $entity\n";
     
    /**
     * Returns the entity when its parent metadata, or any configured property's metadata, is newer
     * than $gen. Otherwise it returns the empty sequence, which the caller's if treats as false.
     */
    private static final String XQUERY_INVALIDATE_FN =
      "declare function local:isInvalidated($entity, $gen) { \n"
    + "   (\n"
    + "          let $ret :=\n"
    + "             if ($entity[minetra:metadata(., \"pg-{urn:vim25}parent\") > $gen]) then\n"
    + "                $entity\n"
    + "%1$s"
    + "          else ()"
    + "         return $ret\n"
    + "   )\n"
    + "};";
    
    /**
     * Slots %1$s to %4$s take resolve, getParent, getAltParent and isInvalidated, in that order.
     * For each document whose generation is newer than $generation, the tests run deleted first,
     * then created, then invalidated. A document deleted after $gen is therefore reported only as
     * deleted, and a newer document that matches no test yields nothing.
     */
    private static final String XQUERY_GET_AUTHCACHE_UPDATE_QUERY =
      QUERY_PREFIXES 
    + "declare variable $generation external;\n"
    + "%1$s\n"
    + "%2$s\n"
    + "%3$s\n"
    + "%4$s\n"
    + "\n"
    + "let $gen := xs:integer($generation)\n"
    + "for $doc in doc(\".\")[minetra:metadata(., \"generation\") > $gen]\n"
    + "let $entity := $doc/*\n"
    + "return\n"
    + "   if ($entity[minetra:metadata($doc, \"deleted\") > $gen]) then\n"
    + "     <deleted qs:id=\"{$entity/minetra:metadata($doc, \"uri\")}\">\n"
    + "     </deleted>\n"
    + "   else if ($entity[minetra:metadata($doc, \"created\") > $gen]) then\n"
    + "     <created>\n"
    + "       {$entity/@qs:id}\n"
    + "       <resolved>{local:resolve($entity)}</resolved>\n"
    + "       <parent>{local:getParent($entity)}</parent>\n"
    + "       <altparent>{local:getAltParent($entity)}</altparent>\n"
    + "       <rootElemNamespace>{fn:namespace-uri($entity)}</rootElemNamespace>\n"
    + "       <rootElemLocalName>{fn:local-name($entity)}</rootElemLocalName>\n"
    + "     </created>\n"
    + "   else if (local:isInvalidated($doc, $gen)) then\n"
    + "     <edited>\n"
    + "       {$entity/@qs:id}\n"
    + "       <resolved>{local:resolve($entity)}</resolved>\n"
    + "       <parent>{local:getParent($entity)}</parent>\n"
    + "       <altparent>{local:getAltParent($entity)}</altparent>\n"
    + "       <rootElemNamespace>{fn:namespace-uri($entity)}</rootElemNamespace>\n"
    + "       <rootElemLocalName>{fn:local-name($entity)}</rootElemLocalName>\n"
    + "     </edited>\n"
    + "   else ()";
    
    /**
     * Has no isInvalidated slot; the one document at $docpath is always reported as created,
     * whatever its metadata says.
     */
    private static final String XQUERY_GET_AUTHCACHE_UPDATE_FOR_SINGLE_DOCUMENT_QUERY =
      QUERY_PREFIXES 
    + "declare variable $docpath external;\n"
    + "%1$s\n"
    + "%2$s\n"
    + "%3$s\n"
    + "\n"
    + "let $doc := doc($docpath)\n"
    + "\n"
    + "let $entity := $doc/* \n"
    + "\n"
    + "return\n"
    + "     <created>\n"
    + "       {$entity/@qs:id}\n"
    + "       <resolved>{local:resolve($entity)}</resolved>\n"
    + "       <parent>{local:getParent($entity)}</parent>\n"
    + "       <altparent>{local:getAltParent($entity)}</altparent>\n"
    + "       <rootElemNamespace>{fn:namespace-uri($entity)}</rootElemNamespace>\n"
    + "       <rootElemLocalName>{fn:local-name($entity)}</rootElemLocalName>\n"
    + "     </created>";
    
    /**
     * Needs only the resolve function and emits one entity element per root element whose qs:id is
     * in $ids; ids that match nothing produce no output.
     */
    private static final String XQUERY_GET_AUTHCACHE_FOR_ENTITIES_QUERY =
      QUERY_PREFIXES 
    + "declare variable $ids as xs:string* external;\n"
    + "%1$s\n"
    + "\n"
    + "for $entity in doc('.')/*[@qs:id = $ids]\n"
    + "return\n"
    + "     <entity>\n"
    + "       {$entity/@qs:id}\n"
    + "       <resolved>{local:resolve($entity)}</resolved>\n"
    + "     </entity>";
    
    /**
     * Returns the string value of the root folder reference; it has no slots and is assigned
     * unchanged.
     */
    private static final String XQUERY_GET_ROOT_FOLDER_QUERY =
      QUERY_PREFIXES
    + "\n"
    + "data(//vim25:ServiceInstance/vim25:content/vim25:rootFolder/@xlink:href)";  
   }
   
   /**
    * Fixed permission and role queries; nothing in the composition reads or alters them.
    */
   public class Permissions {
     
     /**
      * Reports one permissionChanged element for each document whose permission metadata is newer
      * than $generation.
      */
     public static final String XQUERY_PERMISSION_CHANGE_QUERY =
       QUERY_PREFIXES
     + "declare variable $generation external;\n"
     + "let $gen := xs:integer($generation)\n"
     + "for $doc in doc(\".\")[minetra:metadata(., \"generation\") > $gen]\n"
     + "\n"
     + "return\n"
     + "if (minetra:metadata($doc, \"pg-{urn:vim25}permission\") > $gen) then \n"
     + "<permissionChanged qs:id=\"{minetra:metadata($doc, \"uri\")}\">\n"
     + "</permissionChanged>\n"
     + "else ()";
   
     /**
      * Declares its own vim25 prefix, since QUERY_PREFIXES is not prepended here.
      */
     public static final String XQUERY_PERMISSIONS =
       "declare namespace vim25=\"urn:vim25\";\n"
     + " //vim25:permission";
     
     public static final String XQUERY_PERMISSIONS_SRM =
         "declare namespace drs=\"urn:dr0\";\n"
       + " //drs:permission";
     
     /**
      * Returns the privilege list followed by the role list of each AuthorizationManager element.
      */
     public static final String XQUERY_ROLES_PRIVS =
       "declare namespace vim25=\"urn:vim25\";\n"
     + "let $authMgr := //vim25:AuthorizationManager\n"
     + "   return ($authMgr/vim25:privilegeList, $authMgr/vim25:roleList)";
   }
  
  
   /**
    * The fields are written only by composeAuthQueries, so a holder obtained from
    * getComposedQueries has all four queries set.
    */
   public static class ComposedQueries {
    
    private String _authCacheQuery;
    private String _rfQuery;
    private String _entitiesAuthCacheQuery;
    private String _authCacheQueryForSingleDoc;
    
    public String getAuthCacheQuery() {
       return _authCacheQuery;
    }
    
    public String getRootObjectQuery() {
       return _rfQuery;
    }
    
    public String getEntitiesAuthCacheQuery() {
       return _entitiesAuthCacheQuery;
    }
    
    public String getAuthCacheQueryForSingleDoc() {
       return _authCacheQueryForSingleDoc;
    }
   }
   
   
   /**
    * Any exception raised during composition is wrapped in QueryCompositionException. For example,
    * metadataFormat fails on a property without '/'.
    */
   public static ComposedQueries getComposedQueries(
                            AuthorizationConfig config) 
            throws QueryCompositionException {
     
      try {
         ComposedQueries composedQueries = new ComposedQueries();
         
         composeAuthQueries(config, composedQueries);

         return composedQueries;
      } catch(Exception e) {
         throw new QueryCompositionException(e);
      }
   }
   
   
   /**
    * Composes the authorization queries from the configuration.
    * 
    * @param config the authorization configuration
    * @param composedQueries the queries goes here
    */
   private static void composeAuthQueries(
                          AuthorizationConfig config,
                          ComposedQueries composedQueries) {

      // A null list skips all overrides; getParent and getAltParent then keep only their defaults,
      // and isInvalidated checks only parent metadata.
      List<AuthorizationConfig.Hierarchy> hierarchies =
         config.getHierarchies();

      StringBuilder pcQueryOverrides_1 = new StringBuilder();
      StringBuilder pcQueryOverrides_2 = new StringBuilder();
      StringBuilder apcQueryOverrides_1 = new StringBuilder();
      StringBuilder apcQueryOverrides_2 = new StringBuilder();
      StringBuilder invalidateQueryOverrides = new StringBuilder();
      
      if (hierarchies != null) {
         // The counters run across all hierarchies, so each property gets its own $propN and no
         // binding shadows one made for an earlier hierarchy.
         int propcnt = 0;
         // Alt-parent numbering restarts at $prop1, which is allowed because those bindings live
         // in getAltParent, a separate function from getParent.
         int altpropcnt = 0;

         for (AuthorizationConfig.Hierarchy h : hierarchies) {

            String typename = h.getElementType();

            List<String> parentList = h.getParentPropertyList();
            List<String> altParentList = h.getAltParentPropertyList();

            if (parentList != null) {
               for (String property : parentList) {
                  // Incremented before use, so the first name is $prop1.
                  propcnt++;
                  String propLiteral = 
                     PROP_LITERAL_BASE + propcnt;

                  // Example: type "vim25:Foo", property "vim25:bar/@xlink:href", count 1 gives
                  // "let $prop1 := $doc[node-name(.) =
                  // xs:QName("vim25:Foo")]/vim25:bar/@xlink:href" and "if ($prop1) then $prop1
                  // else ".
                  String override_1 = 
                     String.format(AuthObject.XQUERY_PC_OVERRIDES_1, 
                                   propLiteral, typename, property);
                  String override_2 =
                     String.format(AuthObject.XQUERY_PC_OVERRIDES_2, propLiteral);

                  pcQueryOverrides_1.append(override_1);
                  pcQueryOverrides_2.append(override_2);
                  
                  // A change to the property's first path step marks the entity as invalidated. A
                  // property listed under several hierarchies adds duplicate clauses, which only
                  // repeat the same test.
                  String invalidateOverride =
                     String.format(AuthObject.XQUERY_INVALIDATE_CLAUSE,
                                   metadataFormat(property));
                  invalidateQueryOverrides.append(invalidateOverride);
                  
               }
            }

            if (altParentList != null) {
               for (String property : altParentList) {
                  altpropcnt++;
                  String propLiteral = 
                     PROP_LITERAL_BASE + altpropcnt;

                  String override_1 = 
                     String.format(AuthObject.XQUERY_PC_OVERRIDES_1, 
                                   propLiteral, typename, property);
                  String override_2 =
                     String.format(AuthObject.XQUERY_PC_OVERRIDES_2, propLiteral);

                  apcQueryOverrides_1.append(override_1);
                  apcQueryOverrides_2.append(override_2);
                  
                  String invalidateOverride =
                     String.format(AuthObject.XQUERY_INVALIDATE_CLAUSE,
                                   metadataFormat(property));
                  invalidateQueryOverrides.append(invalidateOverride);
               }
            }
         }
      }

      // Built from the resolution lists alone; the hierarchies do not affect it.
      String resFn = composeResolveFunction(config);

      String pcFn =
         String.format(AuthObject.XQUERY_GET_PARENT_FN,
                       pcQueryOverrides_1.toString(),
                       pcQueryOverrides_2.toString());
      
      String apcFn =
         String.format(AuthObject.XQUERY_GET_ALT_PARENT_FN,
                       apcQueryOverrides_1.toString(),
                       apcQueryOverrides_2.toString());

      String invFn =
         String.format(AuthObject.XQUERY_INVALIDATE_FN,
                       invalidateQueryOverrides.toString());

      // The argument order must match slots %1$s to %4$s in the template.
      composedQueries._authCacheQuery = 
         String.format(AuthObject.XQUERY_GET_AUTHCACHE_UPDATE_QUERY, resFn, pcFn, apcFn, invFn);
      
      composedQueries._rfQuery =
         AuthObject.XQUERY_GET_ROOT_FOLDER_QUERY;
      
      // invFn is left out because this template has only three slots.
      composedQueries._authCacheQueryForSingleDoc = 
         String.format(AuthObject.XQUERY_GET_AUTHCACHE_UPDATE_FOR_SINGLE_DOCUMENT_QUERY,
                 resFn, pcFn, apcFn);
      
      composedQueries._entitiesAuthCacheQuery = 
         String.format(AuthObject.XQUERY_GET_AUTHCACHE_FOR_ENTITIES_QUERY, resFn);

   }

   
   private static String metadataFormat(String property) {
      String prefix = "pg-";
      
      // get pathelem out  
      property = property.substring(0, property.indexOf('/'));
      
      if (property.contains(":")) {

         // lastIndexOf keeps only the text after the final colon as the local name.
         int index = property.lastIndexOf(":");
         String namespace = property.substring(0, index);

         if (namespace.equals(PROP_VIM25)) {
            prefix = prefix + VIM25_NAMESPACE;
         }
         property = property.substring(index + 1);
      }

      return prefix + property;
   }
   
   
   
   /**
    * Builds the resolve function from two clause lists. Complex-type clauses handle parentless
    * entities. Override clauses handle entities with a parent, with parent-based rules appended
    * before property-based ones. In both lists the first matching clause decides the result.
    */
   private static String composeResolveFunction(
                        AuthorizationConfig config) {

      StringBuilder ctClauses = new StringBuilder();
      StringBuilder overrideClauses = new StringBuilder();

      List<AuthorizationConfig.ComplexTypeResolution> ctResList =
         config.getComplexTypeResolution();

      if (ctResList != null) {
         for (AuthorizationConfig.ComplexTypeResolution ctRes : ctResList) {

            String typeName = ctRes.getTypeName();
            String qPath = ctRes.getQueryPath();
            
            // The query path is inserted verbatim as the then-branch of the type test.
            String qPathString =
               String.format(AuthObject.RESOLVE_DOCTYPE_QPATH_STRING, qPath);

            String docTypeString =
               String.format(AuthObject.RESOLVE_DOCTYPE_STRING, 
                             typeName, qPathString);
            
            ctClauses.append(docTypeString);
         }
      }
      
      if (_log.isDebugEnabled()) {
         _log.debug("ComplexType clauses for resolve function:\n"
                    + ctClauses.toString());
      }

      List<AuthorizationConfig.ParentBasedResolution> pbResList =
         config.getParentBasedResolution();

      if (pbResList != null) {
         for (AuthorizationConfig.ParentBasedResolution pbRes : pbResList) {

            String property = pbRes.getLookupProperty();
            String parentTypeName = pbRes.getParentElementName();
            String typeName = pbRes.getElementName();
            String parentTypeString;
            
            // With no element name, the clause covers every child of the parent type. Otherwise
            // only children of typeName use the lookup, and other children of that parent resolve
            // to their own id without trying later clauses.
            if (typeName == null) {
               
               String propertyString =
                  String.format(AuthObject.RESOLVE_PARENTTYPE_PROPSTRING, property); 
               
                parentTypeString =
                   String.format(AuthObject.RESOLVE_PARENTTYPE_STRING, 
                                 parentTypeName, propertyString);
                
             } else {
               
               String isTypeString =
                  String.format(AuthObject.RESOLVE_PARENTTYPE_WITH_ISTYPE_STRING, 
                        typeName, property);
               
                parentTypeString =
                   String.format(AuthObject.RESOLVE_PARENTTYPE_STRING, 
                                 parentTypeName, isTypeString);
             }
            
             overrideClauses.append(parentTypeString);
         }
      }
      
      List<AuthorizationConfig.PropertyBasedResolution> propBasedResList =
         config.getPropertyBasedResolution();

      if (propBasedResList != null) {
         for (AuthorizationConfig.PropertyBasedResolution propBasedRes : propBasedResList) {            
            
            String typename = propBasedRes.getElementName();
            String isset = propBasedRes.getIsSetProperty();
            String property = propBasedRes.getLookupProperty();
            
            String propBasedString =
                String.format(AuthObject.RESOLVE_PROPERTY_STRING, 
                              typename, isset, property);
                        
            overrideClauses.append(propBasedString);
         }
      }
      
      if (_log.isDebugEnabled()) {
         _log.debug("Override clauses for resolve function:\n"
                    + overrideClauses.toString());
      }
      
      // The complex-type and override clause strings fill slots %1$s and %2$s of
      // XQUERY_RESOLVE_FN.
      return String.format(AuthObject.XQUERY_RESOLVE_FN, ctClauses.toString(), overrideClauses.toString());
      
   }
}
