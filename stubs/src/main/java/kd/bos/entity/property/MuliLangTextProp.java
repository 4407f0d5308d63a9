// Stand-in for the host platform's MuliLangTextProp: a multilingual text field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends FieldProp {

    public MuliLangTextProp(String name) {
        super(name, OrmLocaleValue.class);
    }
}
