/*
 * Builds a keyword expression from a name, optional abbreviations and an optional help id, which
 * NamePropertiesBuilder resolves when the grammar is built. The resulting Word matches a single
 * token against its synonyms. It sets the defined name as the node value, so an abbreviation typed
 * by the user still yields the full word. Parsing also offers the name as a completion when the
 * input ends where the word could be typed or is being typed.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;

/**
 * Builds a keyword: a token equal (ignoring case) to the word or one of its abbreviations. Its
 * value is the word as defined.
 */
public class WordBuilder extends ExpressionBuilder {
    private final NamePropertiesBuilder namePropertiesBuilder = new NamePropertiesBuilder();

    protected WordBuilder(String name) {
        // A null name fails here at construction with a NullPointerException, not later during the
        // grammar build.
        namePropertiesBuilder.setName(Objects.requireNonNull(name));
    }

    public WordBuilder abbrevs(String... abbrevs) {
        namePropertiesBuilder.setAbbrevs(abbrevs);
        return this;
    }

    public WordBuilder helpId(String helpId) {
        namePropertiesBuilder.setHelpId(helpId);
        return this;
    }

    /** Leaves the help id of the word unset. */
    public WordBuilder helpId() {
        namePropertiesBuilder.setHelpId(null);
        return this;
    }

    @Override
    protected Expression build(GrammarBuildContext context) {
        return context.compose(new Word(namePropertiesBuilder.build(false)));
    }

    private static final class Word implements NamedExpression {
        private final String name;
        private final Optional<String> helpId;
        private final Synonyms synonyms;

        Word(NamePropertiesBuilder.NameProperties nameProperties) {
            this.name = nameProperties.getName();
            this.helpId = nameProperties.getHelpId();
            this.synonyms = nameProperties.getSynonyms();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Optional<String> getHelpId() {
            return helpId;
        }

        @Override
        public Set<String> getSynonyms() {
            return synonyms.get();
        }

        @Override
        public Syntax getSyntax() {
            return synonyms.getNameSyntax();
        }

        @Override
        public void visitNamedExpressions(NamedExpressionVisitor visitor) {
            // Words without a help id are not passed to the visitor, so only keywords that have a
            // help id reach it.
            if (helpId.isPresent()) {
                visitor.accept(this);
            }
        }

        @Override
        public void parse(Node node) {
            Token token = node.next();
            if (token == null) {
                // The user is about to type the next word: offer this one.
                if (node.hasTrailingWhiteSpace()) {
                    node.mergeCompletions(Set.of(name));
                }
                // The word fails whether or not a completion was offered; the error gets null
                // because there is no token to point at.
                node.setParseErrorUsing(null);
                return;
            }
            // True when this token is the last one and the input stops right after it, so the user
            // may still be typing it, as with sh at the end of the line.
            boolean typingLastWord = !node.hasTrailingWhiteSpace() && !node.hasMoreTokens();
            // Matching ignores case and accepts any synonym; if SHOW has the abbreviation SH, the
            // token sh matches and the value is still SHOW.
            if (synonyms.matches(token.getValue())) {
                node.setValue(name);
                node.setMatched();
                if (typingLastWord) {
                    // A word that matches while still being typed is offered under its full name,
                    // so sh at the end of input suggests SHOW.
                    node.mergeCompletions(Set.of(name));
                }
            } else {
                // A partial word such as sho fails to match, but if some synonym starts with it
                // the name is offered as a completion before the parse error is recorded.
                if (typingLastWord && synonyms.startsWith(token.getValue())) {
                    node.mergeCompletions(Set.of(name));
                }
                node.setParseErrorUsing(token);
            }
        }

        @Override
        public String toString() {
            return "WORD";
        }
    }
}
