/*
 * Plain data holder for authorization settings. It holds a list of element hierarchies with their
 * parent properties, plus three lists of resolution rules: by parent element, by a property, or by
 * a complex-type query path. Every field is read and written through getter and setter pairs with
 * no defaults and no validation, so a list that was never set reads as null. Lists are stored and
 * returned as given, not copied.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import java.util.List;

public class AuthorizationConfig {

    /**
     * Each of these four lists starts null and is only ever assigned as a whole by its setter.
     */
    private List<Hierarchy> hierarchies;
    
    private List<ParentBasedResolution> parentBasedResolution;
    
    private List<PropertyBasedResolution> propertyBasedResolution;
    
    private List<ComplexTypeResolution> complexTypeResolution;

    public List<Hierarchy> getHierarchies() {
        return hierarchies;
    }

    public void setHierarchies(List<Hierarchy> hierarchies) {
        this.hierarchies = hierarchies;
    }

    public List<ParentBasedResolution> getParentBasedResolution() {
        return parentBasedResolution;
    }
    
    public void setParentBasedResolution(List<ParentBasedResolution> parentBasedResolution) {
        this.parentBasedResolution = parentBasedResolution;
    }

    public List<PropertyBasedResolution> getPropertyBasedResolution() {
        return propertyBasedResolution;
    }

    public void setPropertyBasedResolution(List<PropertyBasedResolution> propertyBasedResolution) {
        this.propertyBasedResolution = propertyBasedResolution;
    }

    public List<ComplexTypeResolution> getComplexTypeResolution() {
        return complexTypeResolution;
    }

    public void setComplexTypeResolution(List<ComplexTypeResolution> complexTypeResolution) {
        this.complexTypeResolution = complexTypeResolution;
    }



    /**
     * Unlike the resolution classes, field names and accessor names match here; the two parent
     * property lists are independent, and either may be left null.
     */
    public static class Hierarchy {
        /**
         * The type of the element.
         */
        private String elementType;
        /**
         * Contains the parent property list, from which we can choose
         * to have parent chain on.
         */
        private List<String> parentPropertyList;
        
        /**
         * Contains the alternate parent property list.
         */
        private List<String> altParentPropertyList;

        public String getElementType() {
            return elementType;
        }

        public void setElementType(String elementType) {
            this.elementType = elementType;
        }        

        public List<String> getAltParentPropertyList() {
            return altParentPropertyList;
        }

        public void setAltParentPropertyList(List<String> altParentPropertyList) {
            this.altParentPropertyList = altParentPropertyList;
        }

        public List<String> getParentPropertyList() {
            return parentPropertyList;
        }

        public void setParentPropertyList(List<String> parentPropertyList) {
            this.parentPropertyList = parentPropertyList;
        }
    }
    

    /**
     * Accessor names differ from the fields: the ElementName pair reads and writes typeName, and
     * the ParentElementName pair reads and writes parentElement. Code using the accessors
     * therefore sees the properties ElementName, ParentElementName and LookupProperty.
     */
    public static class ParentBasedResolution {

        private String parentElement;
        
        private String typeName;

        private String lookupProperty;

        public String getElementName() {
            return typeName;
        }

        public void setElementName(String typeName) {
            this.typeName = typeName;
        }

        public String getLookupProperty() {
            return lookupProperty;
        }

        public void setLookupProperty(String lookupProperty) {
            this.lookupProperty = lookupProperty;
        }

        public String getParentElementName() {
            return parentElement;
        }

        public void setParentElementName(String parentElement) {
            this.parentElement = parentElement;
        }
    }

    /**
     * As in ParentBasedResolution, the ElementName accessors read and write the typeName field;
     * isSetProperty and lookupProperty have same-named accessors.
     */
    public static class PropertyBasedResolution {
        private String typeName;

        private String isSetProperty;

        private String lookupProperty;

        public String getElementName() {
            return typeName;
        }

        public void setElementName(String typeName) {
            this.typeName = typeName;
        }

        public String getIsSetProperty() {
            return isSetProperty;
        }

        public void setIsSetProperty(String isSetProperty) {
            this.isSetProperty = isSetProperty;
        }

        public String getLookupProperty() {
            return lookupProperty;
        }

        public void setLookupProperty(String lookupProperty) {
            this.lookupProperty = lookupProperty;
        }
    }
    
    /**
     * Unlike the other rule classes, the type name is exposed under its own field name, as
     * TypeName.
     */
    public static class ComplexTypeResolution {
        private String typeName;
        
        /**
         * Complex type path between current type and target type.
         */
        private String queryPath;


        public String getTypeName() {
            return typeName;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public String getQueryPath() {
            return queryPath;
        }

        public void setQueryPath(String queryPath) {
            this.queryPath = queryPath;
        }
    }

}
