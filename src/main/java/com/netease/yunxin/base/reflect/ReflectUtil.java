/*
 * Reflection helpers that list a class's public static fields or their current values, and read
 * one annotation from a field.
 */
package com.netease.yunxin.base.reflect;

import com.netease.yunxin.base.utils.Checker;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ReflectUtil
{

    public static List getClassStaticField(Class clazzz){
        // getFields returns only public fields, inherited ones included, so non-public statics are
        // never listed.
        Field[] locFiled = clazzz.getFields();
        List list = new ArrayList();
        for(Field f:locFiled) {
            int mod = f.getModifiers();
            if(Modifier.isStatic(mod)){
                list.add(f);
            }
        }
        return list;
    }

    public static List getClassStaticFieldValue(Class clazz){
        Field[] fields = clazz.getFields();
        List list = new ArrayList();
        for (Field f : fields) {
            String mod = Modifier.toString(f.getModifiers());
            // Static is detected from the modifier text; f.get(null) is allowed here because a
            // static field needs no instance.
            if(mod.contains("static")) {
                try {
                    Object obj = f.get(null);
                    list.add(obj);
                } catch (IllegalAccessException e) {
                    // An inaccessible field is printed and skipped, so this list can be shorter
                    // than the one from getClassStaticField.
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    public static <A extends Annotation> A getFieldAnnotationsByType(Field field, Class<A> annotationClass) {
        Checker.checkNotNull(field);
        Checker.checkNotNull(annotationClass);

        // Returns null when the field carries no annotation of that type.
        return field.getAnnotation(annotationClass);
    }

}
