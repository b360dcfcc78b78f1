/*
 * Turns expression text into a typed Expression tree for an OLAP model. A class-wide list of
 * Signature objects is filled once when the class loads. Each parse builds a SymbolicTokenizer and
 * copies each registered signature into this instance's name and operator maps and into the
 * tokenizer's symbol set. It then runs a recursive-descent parser that reads one primary term
 * (literal, parameter, dimension, level, fact, function, [] or {} group) and follows it with
 * attribute accesses and binary operators chosen by priority. Each node returned by a parse step
 * is marked with the caller's secure flag, and the finished tree is optimized against the given
 * process.
 */
package de.dorlevex.server.expression;

import de.dorlevex.server.IOlapException;
import de.dorlevex.server.expression.basic.AttributeExpression;
import de.dorlevex.server.expression.basic.ConstValueExpression;
import de.dorlevex.server.expression.basic.DimensionExpression;
import de.dorlevex.server.expression.basic.NullExpression;
import de.dorlevex.server.expression.basic.ParameterExpression;
import de.dorlevex.server.expression.basic.RelativeLevelExpression;
import de.dorlevex.server.expression.bool.AndSignature;
import de.dorlevex.server.expression.bool.EqualSignature;
import de.dorlevex.server.expression.bool.ExistsSignature;
import de.dorlevex.server.expression.bool.GreaterOrEqualSignature;
import de.dorlevex.server.expression.bool.GreaterSignature;
import de.dorlevex.server.expression.bool.IsEmptySignature;
import de.dorlevex.server.expression.bool.IsNullSignature;
import de.dorlevex.server.expression.bool.LessOrEqualSignature;
import de.dorlevex.server.expression.bool.LessSignature;
import de.dorlevex.server.expression.bool.NotFunction;
import de.dorlevex.server.expression.bool.NotSignature;
import de.dorlevex.server.expression.bool.OrSignature;
import de.dorlevex.server.expression.bool.UnequalSignature;
import de.dorlevex.server.expression.conversion.DurationToStringSignature;
import de.dorlevex.server.expression.conversion.ToDateSignature;
import de.dorlevex.server.expression.conversion.ToIntegerSignature;
import de.dorlevex.server.expression.conversion.ToKeySignature;
import de.dorlevex.server.expression.conversion.ToNumberSignature;
import de.dorlevex.server.expression.conversion.ToStringFunction;
import de.dorlevex.server.expression.conversion.ToStringSignature;
import de.dorlevex.server.expression.date.DateaddSignature;
import de.dorlevex.server.expression.date.DatediffSignature;
import de.dorlevex.server.expression.date.GetDayOfWeekSignature;
import de.dorlevex.server.expression.date.GetDaySignature;
import de.dorlevex.server.expression.date.GetHourSignature;
import de.dorlevex.server.expression.date.GetMillisecondSignature;
import de.dorlevex.server.expression.date.GetMinuteSignature;
import de.dorlevex.server.expression.date.GetMonthSignature;
import de.dorlevex.server.expression.date.GetSecondSignature;
import de.dorlevex.server.expression.date.GetYearSignature;
import de.dorlevex.server.expression.date.SysdateSignature;
import de.dorlevex.server.expression.filter.FKeySignature;
import de.dorlevex.server.expression.filter.FPopSignature;
import de.dorlevex.server.expression.filter.FPushSignature;
import de.dorlevex.server.expression.filter.FilterSignature;
import de.dorlevex.server.expression.filter.FilterkeysSignature;
import de.dorlevex.server.expression.filter.HasKeysSignature;
import de.dorlevex.server.expression.filter.HasLevelSignature;
import de.dorlevex.server.expression.filter.IValueSignature;
import de.dorlevex.server.expression.filter.PermutateSignature;
import de.dorlevex.server.expression.key.AllSignature;
import de.dorlevex.server.expression.key.AncestorsSignature;
import de.dorlevex.server.expression.key.BelongsToSignature;
import de.dorlevex.server.expression.key.ChildrenSignature;
import de.dorlevex.server.expression.key.ClusterSignature;
import de.dorlevex.server.expression.key.FactRootSignature;
import de.dorlevex.server.expression.key.FamilySignature;
import de.dorlevex.server.expression.key.FindFunction;
import de.dorlevex.server.expression.key.FindSignature;
import de.dorlevex.server.expression.key.HierarchizeSignature;
import de.dorlevex.server.expression.key.KeyIndexSignature;
import de.dorlevex.server.expression.key.LeafsSignature;
import de.dorlevex.server.expression.key.LevelSignature;
import de.dorlevex.server.expression.key.LookupSignature;
import de.dorlevex.server.expression.key.MatchSignature;
import de.dorlevex.server.expression.key.NeighboursSignature;
import de.dorlevex.server.expression.key.NextSignature;
import de.dorlevex.server.expression.key.NonFactRootsSignature;
import de.dorlevex.server.expression.key.NonLeafsSignature;
import de.dorlevex.server.expression.key.NowSignature;
import de.dorlevex.server.expression.key.ParentSignature;
import de.dorlevex.server.expression.key.PedigreeSignature;
import de.dorlevex.server.expression.key.PredSignature;
import de.dorlevex.server.expression.key.PrevSignature;
import de.dorlevex.server.expression.key.RangeSignature;
import de.dorlevex.server.expression.key.SortSignature;
import de.dorlevex.server.expression.key.SubtotalsSignature;
import de.dorlevex.server.expression.key.SuccSignature;
import de.dorlevex.server.expression.key.UpperNextSignature;
import de.dorlevex.server.expression.key.UpperPrevSignature;
import de.dorlevex.server.expression.key.YTDRSignature;
import de.dorlevex.server.expression.key.YTDSignature;
import de.dorlevex.server.expression.list.CoalesceSignature;
import de.dorlevex.server.expression.list.ContainsSignature;
import de.dorlevex.server.expression.list.CountSignature;
import de.dorlevex.server.expression.list.DistinctSignature;
import de.dorlevex.server.expression.list.ElementAtSignature;
import de.dorlevex.server.expression.list.FirstSignature;
import de.dorlevex.server.expression.list.ForeachSignature;
import de.dorlevex.server.expression.list.InSignature;
import de.dorlevex.server.expression.list.IntersectSignature;
import de.dorlevex.server.expression.list.JoinSignature;
import de.dorlevex.server.expression.list.LastSignature;
import de.dorlevex.server.expression.list.MixSignature;
import de.dorlevex.server.expression.list.PositionOfSignature;
import de.dorlevex.server.expression.list.ReverseSignature;
import de.dorlevex.server.expression.list.WithoutSignature;
import de.dorlevex.server.expression.math.AbsSignature;
import de.dorlevex.server.expression.math.AvgSignature;
import de.dorlevex.server.expression.math.CeilSignature;
import de.dorlevex.server.expression.math.CorrelationSignature;
import de.dorlevex.server.expression.math.DeviationSignature;
import de.dorlevex.server.expression.math.DivSignature;
import de.dorlevex.server.expression.math.ExpSignature;
import de.dorlevex.server.expression.math.FloorSignature;
import de.dorlevex.server.expression.math.ForecastSignature;
import de.dorlevex.server.expression.math.LogSignature;
import de.dorlevex.server.expression.math.MaxSignature;
import de.dorlevex.server.expression.math.MedianSignature;
import de.dorlevex.server.expression.math.MinKeySignature;
import de.dorlevex.server.expression.math.MinSignature;
import de.dorlevex.server.expression.math.ModSignature;
import de.dorlevex.server.expression.math.MulSignature;
import de.dorlevex.server.expression.math.NumberRangeSignature;
import de.dorlevex.server.expression.math.PercentileSignature;
import de.dorlevex.server.expression.math.PowSignature;
import de.dorlevex.server.expression.math.RegressionSignature;
import de.dorlevex.server.expression.math.RoundSignature;
import de.dorlevex.server.expression.math.SplineSignature;
import de.dorlevex.server.expression.math.SqrtSignature;
import de.dorlevex.server.expression.math.SubFunction;
import de.dorlevex.server.expression.math.SubSignature;
import de.dorlevex.server.expression.math.SumSignature;
import de.dorlevex.server.expression.math.VarianceSignature;
import de.dorlevex.server.expression.other.AbcSignature;
import de.dorlevex.server.expression.other.AddSignature;
import de.dorlevex.server.expression.other.AttributeNVSignature;
import de.dorlevex.server.expression.other.AttributeNamesSignature;
import de.dorlevex.server.expression.other.AttributesSignature;
import de.dorlevex.server.expression.other.AvgKeySignature;
import de.dorlevex.server.expression.other.CaseSignature;
import de.dorlevex.server.expression.other.CatchSignature;
import de.dorlevex.server.expression.other.CubeFunction;
import de.dorlevex.server.expression.other.CubeSignature;
import de.dorlevex.server.expression.other.DebugSignature;
import de.dorlevex.server.expression.other.DefaultTextSignature;
import de.dorlevex.server.expression.other.DepthSignature;
import de.dorlevex.server.expression.other.DimensionAttributeNamesSignature;
import de.dorlevex.server.expression.other.DimensionCaptionSignature;
import de.dorlevex.server.expression.other.DimensionNameSignature;
import de.dorlevex.server.expression.other.DimensionNamesSignature;
import de.dorlevex.server.expression.other.EmptyAsNullSignature;
import de.dorlevex.server.expression.other.EmptySignature;
import de.dorlevex.server.expression.other.ErrorSignature;
import de.dorlevex.server.expression.other.EvalSignature;
import de.dorlevex.server.expression.other.HasAccessSignature;
import de.dorlevex.server.expression.other.HasChildrenSignature;
import de.dorlevex.server.expression.other.HasPositionSignature;
import de.dorlevex.server.expression.other.IIFSignature;
import de.dorlevex.server.expression.other.IsChildOfSignature;
import de.dorlevex.server.expression.other.IsLeafSignature;
import de.dorlevex.server.expression.other.IsParentOfSignature;
import de.dorlevex.server.expression.other.LevelNamesSignature;
import de.dorlevex.server.expression.other.LevelOfSignature;
import de.dorlevex.server.expression.other.MaxKeySignature;
import de.dorlevex.server.expression.other.RedToGreenSignature;
import de.dorlevex.server.expression.other.ReturnTypeSignature;
import de.dorlevex.server.expression.other.RownumSignature;
import de.dorlevex.server.expression.other.SwitchSignature;
import de.dorlevex.server.expression.other.TimestampSignature;
import de.dorlevex.server.expression.other.TupleSignature;
import de.dorlevex.server.expression.other.TypeSignature;
import de.dorlevex.server.expression.other.UnitSignature;
import de.dorlevex.server.expression.other.ZeroSignature;
import de.dorlevex.server.expression.text.BeautifySignature;
import de.dorlevex.server.expression.text.ConcatSignature;
import de.dorlevex.server.expression.text.ContainsTextSignature;
import de.dorlevex.server.expression.text.EndsWithSignature;
import de.dorlevex.server.expression.text.LTrimSignature;
import de.dorlevex.server.expression.text.LeftSignature;
import de.dorlevex.server.expression.text.LikeSignature;
import de.dorlevex.server.expression.text.LimitSignature;
import de.dorlevex.server.expression.text.RTrimSignature;
import de.dorlevex.server.expression.text.RegexpSignature;
import de.dorlevex.server.expression.text.ReplaceSignature;
import de.dorlevex.server.expression.text.RightSignature;
import de.dorlevex.server.expression.text.SplitSignature;
import de.dorlevex.server.expression.text.StartsWithSignature;
import de.dorlevex.server.expression.text.StrlenSignature;
import de.dorlevex.server.expression.text.SubstrSignature;
import de.dorlevex.server.expression.text.SubstringBehindSignature;
import de.dorlevex.server.expression.text.TextPositionSignature;
import de.dorlevex.server.expression.text.ToLowerSignature;
import de.dorlevex.server.expression.text.ToUpperSignature;
import de.dorlevex.server.expression.text.TrimSignature;
import de.dorlevex.server.expression.text.Xml2AsciiSignature;
import de.dorlevex.server.expression.user.CountrySignature;
import de.dorlevex.server.expression.user.HasRolesSignature;
import de.dorlevex.server.expression.user.HasUserSignature;
import de.dorlevex.server.expression.user.LanguageSignature;
import de.dorlevex.server.expression.user.LocaleSignature;
import de.dorlevex.server.expression.user.UserSignature;
import de.dorlevex.server.model.Dimension;
import de.dorlevex.server.model.Expression;
import de.dorlevex.server.model.ExpressionType;
import de.dorlevex.server.model.Filter;
import de.dorlevex.server.model.Key;
import de.dorlevex.server.model.Level;
import de.dorlevex.server.model.Model;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.util.tokenizer.SymbolicTokenizer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Text to expression converter.
 */
public class ExpressionParser {

  /**
   * Class-wide registry shared by every parser instance. The static block below fills it, and
   * anything added later through registerSignature is picked up by the next setupTokenizer call on
   * any instance.
   */
  private static List<Signature> signatures = new ArrayList<Signature>();
  
  private Model model;
  /**
   * Function signatures by name, filled by addFunction. A TreeMap keeps them sorted by name, which
   * is the order listSignatures hands them out in. A later signature with the same name replaces
   * an earlier one.
   */
  private Map<String, Signature> functions = new TreeMap<String, Signature>();
  /**
   * Signatures that also have an infix operator, keyed by the operator text. parseExpression looks
   * the current symbol up here to decide whether it continues a binary expression.
   */
  private Map<String, Signature> operators = new HashMap<String, Signature>();
  /**
   * Built once per parser in the constructor and returned for every true or false literal, so all
   * such literals in trees from this parser share these two objects.
   */
  private ConstValueExpression trueConstant;
  private ConstValueExpression falseConstant;
  /**
   * These five instances are registered like the others and are also used directly by shorthand
   * syntaxes: fact(...) and [...] build cube functions, '!' builds a not, a trailing negative
   * number builds a subtraction, dim("text") builds a find, and {...} builds a to-string.
   */
  private static CubeSignature cubeSignature = new CubeSignature();
  private static NotSignature notSignature = new NotSignature();
  private static SubSignature subSignature = new SubSignature();
  private static FindSignature findSignature = new FindSignature();
  private static ToStringSignature toStringSignature = new ToStringSignature();
  
  static {
    // Runs once when the class loads. The order only matters when two signatures share a name or
    // an operator, because the later one overwrites the earlier one in the instance maps.
    registerSignature(new AbcSignature());
    registerSignature(new AbsSignature());
    registerSignature(new AddSignature());
    registerSignature(new AllSignature());
    registerSignature(new AncestorsSignature());
    registerSignature(new AndSignature());
    registerSignature(new AttributeNamesSignature());
    registerSignature(new AttributeNVSignature());
    registerSignature(new AttributesSignature());
    registerSignature(new AvgSignature());
    registerSignature(new AvgKeySignature());
    registerSignature(new BeautifySignature());
    registerSignature(new BelongsToSignature());
    registerSignature(new CaseSignature());
    registerSignature(new CatchSignature());
    registerSignature(new CeilSignature());
    registerSignature(new ChildrenSignature());
    registerSignature(new ClusterSignature());
    registerSignature(new CoalesceSignature());
    registerSignature(new ConcatSignature());
    registerSignature(new ContainsSignature());
    registerSignature(new ContainsTextSignature());
    registerSignature(new CorrelationSignature());
    registerSignature(new CountSignature());
    registerSignature(new CountrySignature());
    registerSignature(cubeSignature);
    registerSignature(new DateaddSignature());
    registerSignature(new DatediffSignature());
    registerSignature(new DebugSignature());
    registerSignature(new DefaultTextSignature());
    registerSignature(new DeviationSignature());
    registerSignature(new DepthSignature());
    registerSignature(new DimensionAttributeNamesSignature());
    registerSignature(new DimensionCaptionSignature());
    registerSignature(new DimensionNameSignature());
    registerSignature(new DimensionNamesSignature());
    registerSignature(new DistinctSignature());
    registerSignature(new DivSignature());
    registerSignature(new DurationToStringSignature());
    registerSignature(new ElementAtSignature());
    registerSignature(new EmptySignature());
    registerSignature(new EmptyAsNullSignature());
    registerSignature(new EndsWithSignature());
    registerSignature(new EqualSignature());
    registerSignature(new ErrorSignature());
    registerSignature(new EvalSignature());
    registerSignature(new ExistsSignature());
    registerSignature(new ExpSignature());
    registerSignature(new FactRootSignature());
    registerSignature(new FamilySignature());
    registerSignature(new FilterSignature());
    registerSignature(new FilterkeysSignature());
    registerSignature(findSignature);
    registerSignature(new FirstSignature());
    registerSignature(new FKeySignature());
    registerSignature(new FloorSignature());
    registerSignature(new ForeachSignature());
    registerSignature(new ForecastSignature());
    registerSignature(new FPopSignature());
    registerSignature(new FPushSignature());
    registerSignature(new GetDaySignature());
    registerSignature(new GetDayOfWeekSignature());
    registerSignature(new GetHourSignature());
    registerSignature(new GetMillisecondSignature());
    registerSignature(new GetMinuteSignature());
    registerSignature(new GetMonthSignature());
    registerSignature(new GetSecondSignature());
    registerSignature(new GetYearSignature());
    registerSignature(new GreaterSignature());
    registerSignature(new GreaterOrEqualSignature());
    registerSignature(new HasAccessSignature());
    registerSignature(new HasChildrenSignature());
    registerSignature(new HasKeysSignature());
    registerSignature(new HasLevelSignature());
    registerSignature(new HasPositionSignature());
    registerSignature(new HasRolesSignature());
    registerSignature(new HasUserSignature());
    registerSignature(new HierarchizeSignature());
    registerSignature(new IIFSignature());
    registerSignature(new InSignature());
    registerSignature(new IntersectSignature());
    registerSignature(new IsChildOfSignature());
    registerSignature(new IsEmptySignature());   
    registerSignature(new IsLeafSignature());
    registerSignature(new IsNullSignature());
    registerSignature(new IsParentOfSignature());
    registerSignature(new IValueSignature());
    registerSignature(new JoinSignature());
    registerSignature(new KeyIndexSignature());
    registerSignature(new LanguageSignature());
    registerSignature(new LastSignature());
    registerSignature(new LeafsSignature());
    registerSignature(new LeftSignature());
    registerSignature(new LessSignature());
    registerSignature(new LessOrEqualSignature());
    registerSignature(new LevelSignature());
    registerSignature(new LevelNamesSignature());
    registerSignature(new LevelOfSignature());
    registerSignature(new LikeSignature());
    registerSignature(new LimitSignature());
    registerSignature(new LocaleSignature());
    registerSignature(new LogSignature());
    registerSignature(new LookupSignature());
    registerSignature(new LTrimSignature());
    registerSignature(new MatchSignature());
    registerSignature(new MaxSignature());
    registerSignature(new MaxKeySignature());
    registerSignature(new MedianSignature());
    registerSignature(new MinSignature());
    registerSignature(new MinKeySignature());
    registerSignature(new MixSignature());
    registerSignature(new ModSignature());
    registerSignature(new MulSignature());
    registerSignature(new NeighboursSignature());
    registerSignature(new NextSignature());
    registerSignature(new NonFactRootsSignature());
    registerSignature(new NonLeafsSignature());
    registerSignature(notSignature);
    registerSignature(new NowSignature());
    registerSignature(new NumberRangeSignature());
    registerSignature(new OrSignature());
    registerSignature(new ParentSignature());
    registerSignature(new PedigreeSignature());
    registerSignature(new PercentileSignature());
    registerSignature(new PermutateSignature());
    registerSignature(new PositionOfSignature());
    registerSignature(new PowSignature());
    registerSignature(new PredSignature());
    registerSignature(new PrevSignature());
    registerSignature(new RangeSignature());
    registerSignature(new RedToGreenSignature());
    registerSignature(new RegexpSignature());
    registerSignature(new RegressionSignature());
    registerSignature(new ReplaceSignature());
    registerSignature(new ReturnTypeSignature());
    registerSignature(new ReverseSignature());
    registerSignature(new RightSignature());
    registerSignature(new RoundSignature());
    registerSignature(new RownumSignature());
    registerSignature(new RTrimSignature());
    registerSignature(new SortSignature());
    registerSignature(new SplineSignature());
    registerSignature(new SplitSignature());
    registerSignature(new SqrtSignature());
    registerSignature(new StartsWithSignature());
    registerSignature(new StrlenSignature());
    registerSignature(subSignature);
    registerSignature(new SubstrSignature());
    registerSignature(new SubstringBehindSignature());
    registerSignature(new SubtotalsSignature());
    registerSignature(new SuccSignature());
    registerSignature(new SumSignature());
    registerSignature(new SwitchSignature());
    registerSignature(new SysdateSignature());
    registerSignature(new TextPositionSignature());
    registerSignature(new TimestampSignature());
    registerSignature(new ToDateSignature());
    registerSignature(new ToIntegerSignature());
    registerSignature(new ToKeySignature());
    registerSignature(new ToLowerSignature());
    registerSignature(new ToNumberSignature());
    registerSignature(toStringSignature);
    registerSignature(new ToUpperSignature());
    registerSignature(new TrimSignature());
    registerSignature(new TupleSignature());
    registerSignature(new TypeSignature());
    registerSignature(new UnequalSignature());
    registerSignature(new UnitSignature());
    registerSignature(new UpperNextSignature());
    registerSignature(new UpperPrevSignature());
    registerSignature(new UserSignature());
    registerSignature(new VarianceSignature());
    registerSignature(new WithoutSignature());
    registerSignature(new Xml2AsciiSignature());
    registerSignature(new YTDSignature());
    registerSignature(new YTDRSignature());
    registerSignature(new ZeroSignature());
  }

  /**
   * The model resolves dimension, level and fact names during parsing and is handed to each
   * expression node the parser creates.
   */
  public ExpressionParser(Model model) {
    this.model = model;
    this.trueConstant = new ConstValueExpression(model, Boolean.TRUE);
    this.falseConstant = new ConstValueExpression(model, Boolean.FALSE);
  }

  /**
   * Registering the name as a tokenizer symbol is what lets parseExpression recognise a function
   * name through isSymbol rather than isName. The operator, when present, is registered the same
   * way, so it is read as a single symbol.
   */
  public void addFunction(SymbolicTokenizer st, Signature signature) {
    functions.put(signature.getName(), signature);
    st.addSymbol(signature.getName());
    String operator = signature.getOperator();
    if (operator != null) {
      operators.put(operator, signature);
      st.addSymbol(operator);
    }
  }
  
  /**
   * Adds to the shared list only. Instances see the new signature once setupTokenizer runs again,
   * and parse runs it on every call.
   */
  public static void registerSignature(Signature signature) {
    signatures.add(signature);
  }

  /**
   * Called for each new tokenizer. It also refills this instance's maps, so repeated calls put the
   * same entries again.
   */
  public void setupTokenizer(SymbolicTokenizer st) {
    for (Signature signature : signatures) {
      addFunction(st, signature);
    }

    // Only the all-upper and all-lower spellings become symbols. parseExpression then compares
    // them case-insensitively.
    st.addSymbol("NULL");
    st.addSymbol("null");
    st.addSymbol("TRUE");
    st.addSymbol("true");
    st.addSymbol("FALSE");
    st.addSymbol("false");

    // Punctuation used by the grammar: grouping, argument separators, cube brackets, to-string
    // braces, attribute access, parameters and negation.
    st.addSymbol("(");
    st.addSymbol(")");
    st.addSymbol(",");
    st.addSymbol("[");
    st.addSymbol("]");
    st.addSymbol("{");
    st.addSymbol("}");
    st.addSymbol(".");
    st.addSymbol("$");
    st.addSymbol("!");
  }

  /**
   * Returns null for null or blank text. Otherwise the whole text must form exactly one
   * expression. Tokenizer IOExceptions are rethrown as ParseException, and secure is passed to
   * each parse step.
   */
  public Expression parse(IOlapProcess process, boolean secure, String source, Filter filter) throws IOlapException {
    try {
      if (source == null)
        return null;
      if (source.trim().length() == 0)
        return null;
      // A fresh tokenizer per call, so no token state carries over between calls; only the
      // instance maps do.
      SymbolicTokenizer st = new SymbolicTokenizer(new StringReader(source));
      setupTokenizer(st);
      // Primes the first token. Every parse method expects the current token to be the first one
      // it has not yet consumed, and it leaves the tokenizer on the token after its own text.
      st.next();
      Expression valueExpression = parseExpression(process, secure, st, filter);
      // parseExpression stops at the first token it cannot attach, such as a stray ')' or a second
      // term, so leftover text is reported here. For "1 2" it stops in front of 2.
      if (!st.isEnd())
        throw new ParseException(new StringBuilder("Unexpected text after '").append(st.getLastText()).append("'").toString());
      // Optimization runs once, on the finished tree, not on subtrees during parsing.
      return valueExpression.optimize(process);
    } catch (IOException e) {
      throw new ParseException(e.getMessage(), e);
    }
  }

  /**
   * Starts at priority 0, so every operator whose priority is above zero can be consumed. Used for
   * the top level, parenthesized groups, function arguments and other nested positions.
   */
  private Expression parseExpression(IOlapProcess process, boolean secure, SymbolicTokenizer st, Filter filter) throws IOlapException {
    return parseExpression(process, secure, st, filter, 0);
  }

  /**
   * Precedence climbing. It reads one primary term, then keeps attaching attribute accesses and
   * binary operators while an operator's priority is greater than operatorPriority. The right
   * operand is parsed with the operator's own priority, so equal priorities associate to the left.
   * For x op y op z, the inner call stops before the second op because its priority is not
   * greater, giving (x op y) op z.
   */
  private Expression parseExpression(IOlapProcess process, boolean secure, SymbolicTokenizer st, Filter filter, int operatorPriority) throws IOlapException {
    try {
      Expression expression = null;
      // Guards every primary position, so a dangling operator or an unclosed group that runs out
      // of text ends here.
      if (st.isEnd())
        throw new ParseException("Unexpected end of text");

      // expression in parameter ()
      if (st.isSymbol() && st.getSymbol().equals("(")) {
        // The group is parsed at priority 0, so operators inside bind only within the parentheses.
        // After the ')' the loop below continues with this group as the left operand.
        st.next();
        expression = parseExpression(process, secure, st, filter);
        // closing parameter needed
        if (!st.isSymbol() || !st.getSymbol().equals(")"))
          throw new ParseException("')' expected");
        st.next();
      }

      // 'not' Function
      else if (st.isSymbol() && st.getSymbol().equals("!")) {
        // The operand is read by a full priority-0 parse, so every following operator is pulled
        // into it. For !a op b the not applies to the result of a op b, not to a alone. Only
        // boolean operands are accepted.
        st.next();
        expression = parseExpression(process, secure, st, filter);
        if (!expression.hasType(Expression.TYPE_BOOLEAN))
          throw new ParseException("Expression of type 'boolean' after operator '!'");
        Function not = new NotFunction(model, notSignature);
        not.addParameter(expression);
        expression = not;
      }

      // Parameter
      else if (st.isSymbol() && st.getSymbol().equals("$")) {
        // A parameter name may be a plain name or any registered symbol, so a function name or
        // keyword after '$' is taken literally as the parameter name.
        st.next();
        if (!st.isName() && !st.isSymbol())
          throw new ParseException("Name after $ expected");
        String name = null;
        if (st.isName())
          name = st.getName();
        else if (st.isSymbol())
          name = st.getSymbol();
        st.next();
        expression = new ParameterExpression(model, name);
      }

      // NULL
      else if (st.isSymbol() && st.getSymbol().equalsIgnoreCase("null")) {
        // Each null literal gets a new NullExpression, unlike true and false, which reuse the
        // constants built in the constructor.
        st.next();
        expression = new NullExpression(model);
      }

      // true
      else if (st.isSymbol() && st.getSymbol().equalsIgnoreCase("true")) {
        st.next();
        expression = trueConstant;
      }

      // false
      else if (st.isSymbol() && st.getSymbol().equalsIgnoreCase("false")) {
        st.next();
        expression = falseConstant;
      }

      // float constant
      else if (st.isReal()) {
        // Reals are checked before ints. A token the tokenizer reports as real becomes a Double
        // constant, and integer literals become Long constants.
        double value = st.getReal();
        st.next();
        expression = new ConstValueExpression(model, new Double(value));
      }

      // int constant
      else if (st.isInt()) {
        int value = st.getInt();
        st.next();
        expression = new ConstValueExpression(model, new Long(value));
      }

      // text constant
      else if (st.isString()) {
        String text = st.getString();
        st.next();
        expression = new ConstValueExpression(model, text);
      }

      // Dimension-expression
      else if (st.isName() && model.getDimension(st.getName()) != null) {
        // The order of these checks decides ambiguous names. A dimension name wins over a fact key
        // and a level name, and a fact key wins over a level name. Function names are matched as
        // symbols, the others as plain names.
        expression = parseDimensionExpression(process, secure, st, filter);
      }

      // Function
      else if (st.isSymbol() && functions.containsKey(st.getSymbol())) {
        // The function name is still the current token. parseFunction consumes it and expects '('
        // next.
        expression = parseFunction(process, secure, st, filter);
      }

      // Fact
      else if (st.isName() && model.getFactDimension().findKey(process, st.getName()) != null) {
        // The key lookup in the fact dimension, done with the process, decides this branch.
        // parseFactExpression repeats the same lookup after consuming the name.
        expression = parseFactExpression(process, secure, st, filter);
      }

      // Level-expression
      else if (st.isName() && model.findDimensionByLevelName(st.getName()) != null) {
        // Reached only for names that are neither dimensions nor fact keys. A bare level name
        // without parentheses is accepted.
        expression = parseLevelExpression(process, secure, st, filter);
      }

      // []
      else if (st.isSymbol() && st.getSymbol().equals("[")) {
        // A bracket list builds a cube function whose parameters are the key expressions alone,
        // with no fact in front, unlike fact(...).
        expression = parseCubeExpression(process, secure, st, filter);
      }

      // {}
      else if (st.isSymbol() && st.getSymbol().equals("{")) {
        // {expr} is shorthand for wrapping expr in the to-string function.
        expression = parseToStringExpression(process, secure, st, filter);
      }

      else
        throw new ParseException(new StringBuilder("Unexpected symbol '").append(st.getSymbol()).append("'").toString());

      // Marks the primary term. The statement after the loop marks the final node, which may be a
      // function built around this term. Nested calls have already marked their own results.
      expression.setSecure(secure);
      // now we optionally search for attribute-expressions or operators.
      for (;;) {
        // Attribute-expressions
        // 3.config.lng or customer.sales
        if (st.isSymbol() && st.getSymbol().equals(".")) {
          // Attribute access is handled here whatever operatorPriority is, so it binds tighter
          // than any operator. In a op b.c, the right-side call reads b.c before it returns.
          st.next();
          if (!expression.hasType(Expression.TYPE_KEY))
            throw new ParseException("Expression before '.' must have the type 'key'");
          // The key expression's return type name is taken as a dimension name, and the access is
          // rejected if no dimension has that name. For customer.sales, the type name must resolve
          // to the customer dimension, which must have an attribute named sales.
          ExpressionType expressionDimensionType = expression.getReturnType();
          Dimension expressionDimension = model.getDimension(expressionDimensionType.getName());
          if (!st.isName())
            throw new ParseException("Expression after '.' must be a valid name");
          String attributeName = st.getName();
          if (expressionDimension != null) {
            if (expressionDimension.getAttribute(attributeName) == null) {
              throw new ParseException(new StringBuilder("The dimension '").append(expressionDimension.getName()).append(
                  "' has no attribute '").append(attributeName).append("'").toString());
            }
          } else {
            throw new ParseException("Unable to determine type for left side of attribute-operator");
          }
          st.next();
          // Accesses can chain, as in a.b.c, as long as each intermediate result again has key
          // type.
          expression = new AttributeExpression(model, expression, attributeName);
        }

        // dyadic Function as operator syntax
        // e == a+3 or e != 8
        else if (st.isSymbol() && operators.containsKey(st.getSymbol())) {
          // The operator token is only looked at, not consumed, until its priority is known to be
          // high enough. Otherwise the loop breaks, and the caller with the lower priority
          // consumes it.
          String operator = st.getSymbol();
          Signature signature = operators.get(operator);
          int nextOperatorPriority = signature.getOperatorPriority();
          // Example, if * has a higher priority than +. For a+b*c, the right side of + is parsed
          // at the priority of + and still takes * because its priority is greater, giving
          // a+(b*c). For a*b+c, the right side of * stops before +, giving (a*b)+c.
          if (nextOperatorPriority > operatorPriority) {
            st.next();
            // The left operand is checked against the signature's first parameter type and the
            // right operand against the second. Operators always build the two-parameter form.
            if (!expression.hasType(signature.getParameterType(0)))
              throw new ParseException(new StringBuilder("Expression before '").append(operator).append(
                  "' must be a subtype of '").append(signature.getParameterType(0).getName()).append("'").toString());
            // Passing the operator's own priority is what makes equal-priority operators associate
            // to the left.
            Expression secondExpression = parseExpression(process, secure, st, filter, nextOperatorPriority);
            if (!secondExpression.hasType(signature.getParameterType(1)))
              throw new ParseException(new StringBuilder("Expression after '").append(operator).append(
                  "' must be a subtype of '").append(signature.getParameterType(1).getName()).append("'").toString());
            // A fresh function instance per operator occurrence, with the left operand and then
            // the right operand in parameter order.
            Function function = signature.create(model);
            function.addParameter(expression);
            function.addParameter(secondExpression);
            expression = function;
          } else
            break;
        }

        // negative number read as minus sign
        // e == a-3
        else if (st.isNegative()) {
          // The tokenizer reads text like a-3 as the term a followed by the number -3, so a
          // negative number right after a term is treated as a subtraction. The left side must be
          // numeric, and this is checked before the priority test.
          if (!expression.hasType(Expression.TYPE_NUMBER))
            throw new ParseException("Expression before '-' must be a subtype of number");
          // Uses the same priority rule as the other operators, with the subtraction signature's
          // priority.
          int nextOperatorPriority = subSignature.getOperatorPriority();
          if (nextOperatorPriority > operatorPriority) {
            // float constant
            if (st.isReal()) {
              // The token value already carries the minus, so it is negated back. For a-3.5 the
              // value read is -3.5, the subtrahend becomes 3.5, and the result is a - 3.5.
              double value = st.getReal();
              st.next();
              SubFunction substract = new SubFunction(model, subSignature);
              substract.addParameter(expression);
              substract.addParameter(new ConstValueExpression(model, new Double(-value)));
              expression = substract;
            }

            // int constant
            else if (st.isInt()) {
              // Same as the real case, except that the subtrahend is stored as an Integer rather
              // than the Long used for standalone integer literals.
              int value = st.getInt();
              st.next();
              SubFunction substract = new SubFunction(model, subSignature);
              substract.addParameter(expression);
              substract.addParameter(new ConstValueExpression(model, new Integer(-value)));
              expression = substract;
            }
          } else
            break;
        }

        else
          break;
      }
      // mark it secure as required
      expression.setSecure(secure);

      // On return, the tokenizer sits on the first token this call did not attach. The caller
      // either consumes it, as with ')', ',' or ']', or hands it to an outer loop.
      return expression;
    } catch (ParseException e) {
      // The position prefix is added once, by the innermost parseExpression frame that catches the
      // error. Outer frames see the prefix and rethrow with the message unchanged, so the reported
      // text points at the failing spot.
      if (e.getMessage() != null && e.getMessage().startsWith("Error near"))
        throw new ParseException(e.getMessage(), e);
      else
        throw new ParseException(new StringBuilder("Error near \"").append(st.getLastText()).append("\": ").append(e.getMessage()).toString(), e);
    } catch (IOException e) {
      // This frame rethrows tokenizer I/O errors without the position prefix. An enclosing
      // parseExpression call, if there is one, adds the prefix when the error passes through it.
      throw new ParseException(e.getMessage(), e);
    }
  }

  /**
   * Reads name(arg, ...). First come the fixed parameters from getParameterTypes, in order and
   * each type-checked. Then, if the signature has an open parameter type, any number of further
   * arguments of that type, and finally ')'. Parentheses are required even when no arguments are
   * given.
   */
  private Expression parseFunction(IOlapProcess process, boolean secure, SymbolicTokenizer st, Filter filter) throws IOlapException, IOException {
    String symbol = st.getSymbol();
    st.next();
    // Not null here, because parseExpression calls this only after functions.containsKey matched
    // the symbol.
    Signature signature = functions.get(symbol);
    ExpressionType[] types = signature.getParameterTypes();
    Object[] defaultValues = signature.getDefaultValues();
    Function function = signature.create(model);
    if (st.isSymbol() && st.getSymbol().equals("(")) {
      st.next();
      int parameterPosition = 0;

      // fixed number of parameters
      for (int n = 0; n < types.length; n++) {
        // extra feature: if next char is ')' then move on with the given
        // default values
        if (st.isSymbol() && st.getSymbol().equals(")") && defaultValues.length >= types.length && defaultValues[n] != null) {
          // An early ')' fills this and all remaining fixed parameters from the signature's
          // defaults. This happens only if the defaults array covers every fixed parameter and the
          // default at the first missing position is set. With two fixed parameters and defaults
          // {null, 5}, f(x) reads x, sees ')' at n=1 and adds the constant 5. f() fails because
          // the default at n=0 is null.
          for (int m = n; m < types.length; m++) {
            Expression parameter = new ConstValueExpression(model, defaultValues[m]);
            parameter.setSecure(secure);
            function.addParameter(parameter, true);
          }
          break;
        }

        // A comma is required between arguments but not before the first. parameterPosition counts
        // the arguments read so far and carries over into the open-parameter loop below.
        if (parameterPosition > 0) {
          if (!st.isSymbol() || !st.getSymbol().equals(","))
            throw new ParseException("',' expected");
          st.next();
        }
        // Each argument is parsed as a complete priority-0 expression.
        Expression parameter = parseExpression(process, secure, st, filter);
        if (parameter == null)
          throw new ParseException("undefined parameter");
        // Error messages report argument positions starting at 1.
        if (!parameter.hasType(types[n])) {
          throw new ParseException(new StringBuilder("parameter ").append(parameterPosition + 1).append(" of function '").append(symbol)
              .append("' must be a subtype of '").append(types[n]).append("'").toString());
        }
        function.addParameter(parameter);
        parameterPosition++;
      }

      // open parameter list
      ExpressionType openParameterType = signature.getOpenParameterType();
      // Signatures without an open parameter type accept exactly the fixed parameters. Any extra
      // argument then fails at the ')' check below.
      if (openParameterType != null) {
        // Continues until ')'; with no open arguments, as in f(x), it ends at once. Running out of
        // text inside the loop ends with the 'Unexpected end of text' error from parseExpression.
        while (!st.isSymbol() || !st.getSymbol().equals(")")) {
          if (parameterPosition > 0) {
            if (!st.isSymbol() || !st.getSymbol().equals(","))
              throw new ParseException("',' expected");
            st.next();
          }
          Expression parameter = parseExpression(process, secure, st, filter);
          if (!parameter.hasType(openParameterType))
            throw new ParseException(new StringBuilder(symbol).append(" expects an expression of type '").append(openParameterType).append(
                "' at parameter-position ").append(parameterPosition + 1).toString());
          function.addParameter(parameter);
          parameterPosition++;
        }
      }
      // Both the fixed and the open reading stop in front of ')', which is consumed here.
      if (st.isSymbol() && st.getSymbol().equals(")")) {
        st.next();
        return function;
      } else
        throw new ParseException("')' expected");
    } else
      throw new ParseException("'(' expected");
  }

  /**
   * Handles a name that is a key of the fact dimension. Followed by '(', it becomes a cube
   * function for that fact. Otherwise the name is reparsed as a dimension or level expression when
   * it is also one of those, and anything else is an error.
   */
  private Expression parseFactExpression(IOlapProcess process, boolean secure, SymbolicTokenizer st, Filter filter) throws IOlapException, IOException {
    String name = st.getName();
    st.next();
    Key fact = model.getFactDimension().findKey(process, name);
    if (fact == null)
      throw new ParseException(new StringBuilder("Unknown fact '").append(name).append("'").toString());
    if (st.isSymbol() && st.getSymbol().equals("(")) {
      st.next();
      return parseFactFunction(process, secure, st, filter, name, fact);
    } else if (model.getDimension(name) != null) {
      // prev steps back onto the name, so the dimension parser reads it as its first token, as it
      // expects.
      st.prev();
      return parseDimensionExpression(process, secure, st, filter);
    } else if (model.findDimensionByLevelName(name) != null) {
      // Same step back, for a fact key that is also a level name.
      st.prev();
      return parseLevelExpression(process, secure, st, filter);
    } else
      throw new ParseException(new StringBuilder("'(' expected after fact-name '").append(name).append("'").toString());
  }

  /**
   * Builds a cube function with the fact key constant as its first parameter, followed by the
   * comma-separated key expressions up to ')'. The opening '(' is already consumed, and empty
   * parentheses give the fact alone.
   */
  private Function parseFactFunction(IOlapProcess process, boolean secure, SymbolicTokenizer st, Filter filter, String name, Key fact)
      throws IOlapException, ParseException, IOException {
    Function expression = new CubeFunction(model, cubeSignature);
    expression.addParameter(new ConstValueExpression(model, fact));
    // The loop condition is tested again after each comma, so a comma right before ')' is
    // accepted: fact(a,) gives the same as fact(a).
    while (!st.isSymbol() || !st.getSymbol().equals(")")) {
      Expression keyExpression = parseExpression(process, secure, st, filter);
      if (!keyExpression.hasType(Expression.TYPE_KEY))
        throw new ParseException(new StringBuilder(name).append(" expects arguments of type 'key'").toString());
      expression.addParameter(keyExpression);
      // Without a comma the list must end here. The ')' check below reports anything else.
      if (st.isSymbol() && st.getSymbol().equals(",")) {
        st.next();
        continue;
      }
      break;
    }
    if (st.isSymbol() && st.getSymbol().equals(")")) {
      st.next();
      return expression;
    } else
      throw new ParseException("')' expected");
  }

  /**
   * Resolves a bare level name to its dimension and depth, then hands over to the overload that
   * reads the optional key argument.
   */
  private Expression parseLevelExpression(IOlapProcess process, boolean secure, SymbolicTokenizer st, Filter filter) throws IOlapException, IOException {
    if (!st.isName()) {
      throw new ParseException("Level-name expected ");
    }
    String name = st.getName();
    st.next();
    Dimension dimension = model.findDimensionByLevelName(name);
    if (dimension == null)
      throw new ParseException(new StringBuilder("Unknown level '").append(name).append("'").toString());
    // Only the level's depth is passed on, so the resulting expression refers to the level by its
    // number within the dimension.
    Level level = dimension.getLevel(name);
    return parseLevelExpression(process, secure, st, dimension, level.getDepth(), name, filter);
  }

  /**
   * Reads an optional (keyExpr) after a level reference. level() and a level with no parentheses
   * both give a null key expression; otherwise the argument must be key-typed.
   */
  private Expression parseLevelExpression(IOlapProcess process, boolean secure, SymbolicTokenizer st, Dimension dimension, int levelNum, String levelName,
      Filter filter) throws IOlapException, IOException {
    Expression keyExpression = null;
    // brackets are optional
    if (st.isSymbol() && st.getSymbol().equals("(")) {
      st.next();
      if (!st.isSymbol() || !st.getSymbol().equals(")")) {
        // not only an empty key is read
        keyExpression = parseExpression(process, secure, st, filter);
        if (!keyExpression.hasType(Expression.TYPE_KEY))
          throw new ParseException(new StringBuilder(levelName).append(" expects an argument of type 'key'").toString());
      }
      if (!st.isSymbol() || !st.getSymbol().equals(")"))
        throw new ParseException("')' expected");
      st.next();
    }
    // Built from the dimension, the level depth and the key expression, which may be null.
    return new RelativeLevelExpression(model, dimension, levelNum, keyExpression);
  }

  /**
   * Reads forms that start with a dimension name. dim:id gives a key constant, dim::level a level
   * reference, dim(expr) an attribute or find, and the bare name the dimension itself.
   */
  private Expression parseDimensionExpression(IOlapProcess process, boolean secure, SymbolicTokenizer st, Filter filter) throws IOlapException, IOException {
    String name = st.getName();
    st.next();
    Dimension dimension = model.getDimension(name);

    // direct key constant
    // 3:1234 or customer:example
    if (st.isSymbol() && st.getSymbol().equals(":")) {
      // A second ':' directly after the first selects the level form; a single ':' reads a key id.
      st.next();

      // level-constant
      // 3::categories("Musical Instruments")
      // or time::month("10.04.2007")
      if (st.isSymbol() && st.getSymbol().equals(":")) {
        // The level may be given by name, by quoted string or by depth number. A number is first
        // mapped to its level and then to that level's name, so all three forms end in the same
        // lookup by name below.
        st.next();
        String levelName = null;
        if (st.isName()) {
          levelName = st.getName();
          st.next();
        } else if (st.isString()) {
          levelName = st.getString();
          st.next();
        } else if (st.isInt()) {
          int levelNum = st.getInt();
          Level level = dimension.getLevel(levelNum);
          if (level == null)
            throw new ParseException(new StringBuilder("Unknown level ").append(levelNum).toString());
          levelName = level.getName();
          st.next();
        } else
          throw new ParseException("String, name or integer expected after '::'");

        // Second lookup by name; for the number form this finds the same level again.
        Level level = dimension.getLevel(levelName);
        if (level == null)
          throw new ParseException(new StringBuilder("Unknown level '").append(levelName).append("'").toString());
        return parseLevelExpression(process, secure, st, dimension, level.getDepth(), levelName, filter);
      }
      // special key
      // 3:category:54238
      else {

        // The key id is always taken as text. In 3:1234 the integer becomes "1234" and is looked
        // up the same way as a name or a string.
        String id = null;
        if (st.isName()) {
          id = st.getName();
          st.next();
        }

        else if (st.isString()) {
          id = st.getString();
          st.next();
        }

        else if (st.isInt()) {
          id = Integer.toString(st.getInt());
          st.next();
        }

        else
          throw new ParseException("String, name or integer expected after ':'");
        // Keys are resolved now, against the process, so an unknown id fails the parse rather than
        // evaluation.
        Key key = dimension.findKey(process, id);
        if (key == null)
          throw new ParseException(new StringBuilder("Unknown key ").append(dimension).append(":'").append(id).append("'").toString());
        // Only keys of the fact dimension may be followed by an argument list, as in
        // measures:12334(A,B,C). That builds the same cube function as a bare fact name with
        // arguments.
        if (dimension == model.getFactDimension()) {
          // fact constant
          // measures:12334(A,B,C)
          if (st.isSymbol() && st.getSymbol().equals("(")) {
            st.next();
            return parseFactFunction(process, secure, st, filter, name, key);
          } else {
            // Without arguments, a fact key stays a plain key constant.
            return new ConstValueExpression(model, key);
          }
        } else {
          return new ConstValueExpression(model, key);
        }
      }
    }

    else if (st.isSymbol() && st.getSymbol().equals("(")) {
      // dim(expr) takes exactly one argument, of key or string type.
      st.next();
      Expression keyExpression = parseExpression(process, secure, st, filter);
      if (!keyExpression.hasType(Expression.TYPE_KEY) && !keyExpression.hasType(Expression.TYPE_STRING))
        throw new ParseException(new StringBuilder(name).append(" expects expressions of type 'key' or 'string' as parameters").toString());
      if (st.isSymbol() && st.getSymbol().equals(")")) {
        st.next();
        // The key check comes first, so an argument that has both types takes this branch. A key
        // argument becomes an attribute expression whose attribute name is the dimension's own
        // name.
        if (keyExpression.hasType(Expression.TYPE_KEY)) {
          return new AttributeExpression(model, keyExpression, dimension.getName());
        } else {
          // A string argument becomes a find function with the dimension as its first parameter
          // and the text expression as its second.
          FindFunction expression = new FindFunction(model, findSignature);
          expression.addParameter(new DimensionExpression(model, dimension));
          expression.addParameter(keyExpression);
          return expression;
        }
      } else
        throw new ParseException("')' expected");
    } else {
      // Without ':' or '(' the name stands for the whole dimension.
      return new DimensionExpression(model, dimension);
    }

  }
  
  /**
   * Create a cube function from [....]
   */
  private Expression parseCubeExpression(IOlapProcess process, boolean secure, SymbolicTokenizer st, Filter filter) throws IOlapException, IOException {
    // Reads [k1, k2, ...] into a cube function of key expressions. '[]' gives a cube function with
    // no parameters, and a comma before ']' is accepted because the loop checks for ']' again
    // after it.
    if (st.isSymbol() && st.getSymbol().equals("[")) {
      st.next();
      Function expression = new CubeFunction(model, cubeSignature);
      while (!st.isSymbol() || !st.getSymbol().equals("]")) {
        Expression keyExpression = parseExpression(process, secure, st, filter);
        if (!keyExpression.hasType(Expression.TYPE_KEY))
          throw new ParseException("[] expects an  expression of type 'key'");
        expression.addParameter(keyExpression);
        if (st.isSymbol() && st.getSymbol().equals(",")) {
          st.next();
          continue;
        }
        break;
      }
      if (st.isSymbol() && st.getSymbol().equals("]")) {
        st.next();
        return expression;
      } else
        throw new ParseException("']' expected");
    } else
      throw new ParseException("'[' expected");
  }
  
  /**
   * Create a to-string function from an expression in {}
   */
  private Expression parseToStringExpression(IOlapProcess process, boolean secure, SymbolicTokenizer st, Filter filter) throws IOlapException, IOException {
    // The inner expression is not type-checked; any expression is wrapped.
    if (st.isSymbol() && st.getSymbol().equals("{")) {
      st.next();
      Function expression = new ToStringFunction(model, toStringSignature);
      Expression subExpression = parseExpression(process, secure, st, filter);
      expression.addParameter(subExpression);     
      if (st.isSymbol() && st.getSymbol().equals("}")) {
        st.next();
        return expression;
      } else
        throw new ParseException("'}' expected");
    } else
      throw new ParseException("'{' expected");
  }  

  /**
   * Sorted by name because functions is a TreeMap. The map is filled only by setupTokenizer, so
   * this is empty until the first parse on this instance. The result is a view backed by the map.
   */
  public Collection<Signature> listSignatures() {
    return functions.values();
  }

}
