/*
 * Declares factory methods that build filter expressions of a caller-chosen type F from constants,
 * operators, fields, parameter values and negation.
 */
package app.core;

import java.util.List;

public interface ExprBuilder<F> {
  F nullValue();

  F trueValue();

  F call(FilterOperator p_Op, final List<F> p_Operands);

  F attribute(FieldKey<?> field);

  <T> F equalTo(FieldKey<T> field, T value);

  <T> F callWith(FilterOperator p_Op, FieldKey<T> field, T value);

  <T> F param(Definition<T> p_Param, T p_Value);

  F not(F operand);

  F field(String p_Path);
}
